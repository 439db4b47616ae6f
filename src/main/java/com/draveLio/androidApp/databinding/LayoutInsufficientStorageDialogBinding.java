/*
 * Wraps the insufficient-storage dialog layout as a LinearLayout root plus two TextViews,
 * btnCancel and btnCheckStorage. The inflate overloads expand the layout resource and pass the
 * resulting view to bind. bind looks up each required child by id and either returns an instance
 * with every field set or throws, naming the first id it could not find.
 */
package com.draveLio.androidApp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.draveLio.androidApp.R;

public final class LayoutInsufficientStorageDialogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnCancel;

  @NonNull
  public final TextView btnCheckStorage;

  /**
   * Private, so instances come only from bind, which has already null-checked every argument.
   */
  private LayoutInsufficientStorageDialogBinding(@NonNull LinearLayout rootView,
      @NonNull TextView btnCancel, @NonNull TextView btnCheckStorage) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.btnCheckStorage = btnCheckStorage;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutInsufficientStorageDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutInsufficientStorageDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the returned view the layout's own root; with true, LayoutInflater would
    // return the parent instead, and bind would cast the wrong view. A given parent still supplies
    // layout params. With attachToParent true the parent must be non-null, or addView throws
    // NullPointerException.
    View root = inflater.inflate(R.layout.layout_insufficient_storage_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutInsufficientStorageDialogBinding bind(@NonNull View rootView) {
    // A missing child view breaks out with its id so it can be reported.
    int id;
    missingId: {
      // Lookups run in this order, so when both buttons are missing the message names btnCancel.
      id = R.id.btnCancel;
      TextView btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.btnCheckStorage;
      TextView btnCheckStorage = ViewBindings.findChildViewById(rootView, id);
      if (btnCheckStorage == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the layout root is not a LinearLayout.
      return new LayoutInsufficientStorageDialogBinding((LinearLayout) rootView, btnCancel,
          btnCheckStorage);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
