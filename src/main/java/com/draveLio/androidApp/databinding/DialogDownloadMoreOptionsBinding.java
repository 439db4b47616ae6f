/*
 * Binds the dialog_download_more_options layout, keeping its LinearLayout root, three TextViews
 * and three nested LinearLayouts as final fields. inflate produces the view tree, and bind
 * resolves each child by id in declaration order. It builds the instance only when all six are
 * found and otherwise throws with the first missing id's name.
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

public final class DialogDownloadMoreOptionsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnCancel;

  /**
   * A LinearLayout, not a Button, as are btnOpenFile and btnRename. bind throws ClassCastException
   * if the view under this id is any other class.
   */
  @NonNull
  public final LinearLayout btnDeleteFile;

  @NonNull
  public final LinearLayout btnOpenFile;

  @NonNull
  public final LinearLayout btnRename;

  @NonNull
  public final TextView tvInfo;

  @NonNull
  public final TextView tvTitle;

  private DialogDownloadMoreOptionsBinding(@NonNull LinearLayout rootView,
      @NonNull TextView btnCancel, @NonNull LinearLayout btnDeleteFile,
      @NonNull LinearLayout btnOpenFile, @NonNull LinearLayout btnRename,
      @NonNull TextView tvInfo, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.btnDeleteFile = btnDeleteFile;
    this.btnOpenFile = btnOpenFile;
    this.btnRename = btnRename;
    this.tvInfo = tvInfo;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogDownloadMoreOptionsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogDownloadMoreOptionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToParent true, parent must be non-null. The root is added only after inflating,
    // and bind runs afterwards, so a missing child throws with the root already attached.
    View root = inflater.inflate(R.layout.dialog_download_more_options, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogDownloadMoreOptionsBinding bind(@NonNull View rootView) {
    int id;
    // Each id is stored before its lookup, so the code after this block knows which view was
    // missing. If btnRename is absent, for example, tvInfo and tvTitle are never searched and the
    // message names btnRename.
    missingId: {
      id = R.id.btnCancel;
      TextView btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.btnDeleteFile;
      LinearLayout btnDeleteFile = ViewBindings.findChildViewById(rootView, id);
      if (btnDeleteFile == null) {
        break missingId;
      }

      id = R.id.btnOpenFile;
      LinearLayout btnOpenFile = ViewBindings.findChildViewById(rootView, id);
      if (btnOpenFile == null) {
        break missingId;
      }

      id = R.id.btnRename;
      LinearLayout btnRename = ViewBindings.findChildViewById(rootView, id);
      if (btnRename == null) {
        break missingId;
      }

      id = R.id.tvInfo;
      TextView tvInfo = ViewBindings.findChildViewById(rootView, id);
      if (tvInfo == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // The cast to LinearLayout assumes the layout's root type. Argument order must match the
      // constructor, where tvInfo and tvTitle share a type and could be swapped without a compile
      // error.
      return new DialogDownloadMoreOptionsBinding((LinearLayout) rootView, btnCancel, btnDeleteFile,
          btnOpenFile, btnRename, tvInfo, tvTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
