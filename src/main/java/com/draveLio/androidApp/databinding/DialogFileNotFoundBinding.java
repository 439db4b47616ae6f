/*
 * Binds the dialog_file_not_found layout, keeping its LinearLayout root, one TextView and one
 * CheckBox. inflate creates the tree, and bind checks that both children exist before building the
 * instance.
 */
package com.draveLio.androidApp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.draveLio.androidApp.R;

public final class DialogFileNotFoundBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnConfirm;

  /**
   * Only the view is held; its checked state lives in the CheckBox and must be read from it when
   * needed.
   */
  @NonNull
  public final CheckBox cbDeleteFile;

  private DialogFileNotFoundBinding(@NonNull LinearLayout rootView, @NonNull TextView btnConfirm,
      @NonNull CheckBox cbDeleteFile) {
    this.rootView = rootView;
    this.btnConfirm = btnConfirm;
    this.cbDeleteFile = cbDeleteFile;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogFileNotFoundBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogFileNotFoundBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only for layout params here. Attaching is done afterwards and needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.dialog_file_not_found, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogFileNotFoundBinding bind(@NonNull View rootView) {
    int id;
    // btnConfirm is checked before cbDeleteFile, so if both are absent the exception names
    // btnConfirm.
    missingId: {
      id = R.id.btnConfirm;
      TextView btnConfirm = ViewBindings.findChildViewById(rootView, id);
      if (btnConfirm == null) {
        break missingId;
      }

      id = R.id.cbDeleteFile;
      CheckBox cbDeleteFile = ViewBindings.findChildViewById(rootView, id);
      if (cbDeleteFile == null) {
        break missingId;
      }

      return new DialogFileNotFoundBinding((LinearLayout) rootView, btnConfirm, cbDeleteFile);
    }
    // Reached only after a break. id then holds the missing view's id, which is resolved to its
    // resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
