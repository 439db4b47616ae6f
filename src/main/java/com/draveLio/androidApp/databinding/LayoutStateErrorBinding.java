/*
 * Binds the state-error layout: a LinearLayout root with two TextViews, errorMessage and
 * errorTitle, and a Button, retryButton. inflate expands the resource and hands the root to bind,
 * which resolves the three children in that order. The first one not found aborts with a
 * NullPointerException whose message carries its resource name, so callers get either a complete
 * binding or an exception.
 */
package com.draveLio.androidApp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.draveLio.androidApp.R;

public final class LayoutStateErrorBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView errorMessage;

  @NonNull
  public final TextView errorTitle;

  @NonNull
  public final Button retryButton;

  /**
   * Only bind calls this, after each view has been found.
   */
  private LayoutStateErrorBinding(@NonNull LinearLayout rootView, @NonNull TextView errorMessage,
      @NonNull TextView errorTitle, @NonNull Button retryButton) {
    this.rootView = rootView;
    this.errorMessage = errorMessage;
    this.errorTitle = errorTitle;
    this.retryButton = retryButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutStateErrorBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand for inflating with no parent and not attaching, so the root receives no layout
    // params from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutStateErrorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the returned view the layout root. With true, LayoutInflater would
    // return the parent, and the cast in bind would apply to the wrong view.
    View root = inflater.inflate(R.layout.layout_state_error, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutStateErrorBinding bind(@NonNull View rootView) {
    // A missing child view breaks out with its id so it can be reported.
    int id;
    missingId: {
      // errorMessage is checked before errorTitle, so if both are absent the message names
      // errorMessage.
      id = R.id.errorMessage;
      TextView errorMessage = ViewBindings.findChildViewById(rootView, id);
      if (errorMessage == null) {
        break missingId;
      }

      id = R.id.errorTitle;
      TextView errorTitle = ViewBindings.findChildViewById(rootView, id);
      if (errorTitle == null) {
        break missingId;
      }

      id = R.id.retryButton;
      // The found view is cast to Button on assignment. A view with this id but of another type
      // throws ClassCastException instead of the missing-view error.
      Button retryButton = ViewBindings.findChildViewById(rootView, id);
      if (retryButton == null) {
        break missingId;
      }

      // Throws ClassCastException if the layout root is not a LinearLayout.
      return new LayoutStateErrorBinding((LinearLayout) rootView, errorMessage, errorTitle,
          retryButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
