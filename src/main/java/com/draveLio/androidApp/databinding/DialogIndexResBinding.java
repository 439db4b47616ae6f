/*
 * Binds the dialog_index_res layout: a LinearLayout root and two ImageViews, found by id in bind
 * after inflate creates the tree. Instances exist only when both views are present.
 */
package com.draveLio.androidApp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.draveLio.androidApp.R;

public final class DialogIndexResBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView ivContent;

  /**
   * Typed ImageView; bind's assignment fails with ClassCastException if the view under tv_confirm
   * is of an unrelated class.
   */
  @NonNull
  public final ImageView tvConfirm;

  private DialogIndexResBinding(@NonNull LinearLayout rootView, @NonNull ImageView ivContent,
      @NonNull ImageView tvConfirm) {
    this.rootView = rootView;
    this.ivContent = ivContent;
    this.tvConfirm = tvConfirm;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogIndexResBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogIndexResBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Layout params come from parent if one is given. attachToParent true with a null parent
    // throws at addView.
    View root = inflater.inflate(R.layout.dialog_index_res, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogIndexResBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run iv_content, then tv_confirm. The id of whichever is first found missing stays in
    // id and is named in the thrown NullPointerException.
    missingId: {
      id = R.id.iv_content;
      ImageView ivContent = ViewBindings.findChildViewById(rootView, id);
      if (ivContent == null) {
        break missingId;
      }

      id = R.id.tv_confirm;
      ImageView tvConfirm = ViewBindings.findChildViewById(rootView, id);
      if (tvConfirm == null) {
        break missingId;
      }

      // Throws ClassCastException if the root of the passed tree is not a LinearLayout.
      return new DialogIndexResBinding((LinearLayout) rootView, ivContent, tvConfirm);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
