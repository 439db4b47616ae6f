/*
 * Binds the player-loading layout: a LinearLayout root with a ProgressBar and two TextViews,
 * loadingSpeed and loadingText. Callers obtain it through inflate, which expands the resource and
 * optionally attaches it, or through bind on a view that is already inflated. bind resolves the
 * three children in a fixed order and stops at the first missing one, reporting that id, so a
 * returned binding always has every view set.
 */
package com.draveLio.androidApp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.draveLio.androidApp.R;

public final class LayoutPlayerLoadingBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ProgressBar loadingProgressBar;

  @NonNull
  public final TextView loadingSpeed;

  @NonNull
  public final TextView loadingText;

  /**
   * Private; every argument has already been null-checked by bind.
   */
  private LayoutPlayerLoadingBinding(@NonNull LinearLayout rootView,
      @NonNull ProgressBar loadingProgressBar, @NonNull TextView loadingSpeed,
      @NonNull TextView loadingText) {
    this.rootView = rootView;
    this.loadingProgressBar = loadingProgressBar;
    this.loadingSpeed = loadingSpeed;
    this.loadingText = loadingText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutPlayerLoadingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutPlayerLoadingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, when given, only supplies layout params here. Passing false makes inflate return
    // the layout's own root, so bind receives the LinearLayout whether or not the view is attached
    // below.
    View root = inflater.inflate(R.layout.layout_player_loading, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutPlayerLoadingBinding bind(@NonNull View rootView) {
    // A missing child view breaks out with its id so it can be reported.
    int id;
    missingId: {
      // Order matters for the message: with loadingSpeed and loadingText both missing, the
      // exception names loadingSpeed, since loadingProgressBar passes first and loadingSpeed is
      // checked next.
      id = R.id.loadingProgressBar;
      // The generic lookup is cast to ProgressBar on assignment, so a view with this id but
      // another class throws ClassCastException rather than breaking out.
      ProgressBar loadingProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (loadingProgressBar == null) {
        break missingId;
      }

      id = R.id.loadingSpeed;
      TextView loadingSpeed = ViewBindings.findChildViewById(rootView, id);
      if (loadingSpeed == null) {
        break missingId;
      }

      id = R.id.loadingText;
      TextView loadingText = ViewBindings.findChildViewById(rootView, id);
      if (loadingText == null) {
        break missingId;
      }

      // Throws ClassCastException here if the root is not a LinearLayout.
      return new LayoutPlayerLoadingBinding((LinearLayout) rootView, loadingProgressBar,
          loadingSpeed, loadingText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
