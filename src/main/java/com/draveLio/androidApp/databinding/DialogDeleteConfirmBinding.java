/*
 * Binds the dialog_delete_confirm layout, a LinearLayout with cancel and confirm text views, the
 * cbDeleteSource check box and a tvMessage text view. The inflate methods build the tree and hand
 * it to bind. bind looks up the four children in a fixed order and creates the binding only when
 * all of them exist; otherwise it throws with the first missing id.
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

public final class DialogDeleteConfirmBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnCancel;

  @NonNull
  public final TextView btnConfirm;

  @NonNull
  public final CheckBox cbDeleteSource;

  @NonNull
  public final TextView tvMessage;

  /**
   * The constructor is private, so instances come only from bind, with every view already checked
   * for null.
   */
  private DialogDeleteConfirmBinding(@NonNull LinearLayout rootView, @NonNull TextView btnCancel,
      @NonNull TextView btnConfirm, @NonNull CheckBox cbDeleteSource, @NonNull TextView tvMessage) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.btnConfirm = btnConfirm;
    this.cbDeleteSource = cbDeleteSource;
    this.tvMessage = tvMessage;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogDeleteConfirmBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogDeleteConfirmBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches here. The parent only shapes the root's layout params, and the
    // attach below keeps root as the dialog layout.
    View root = inflater.inflate(R.layout.dialog_delete_confirm, parent, false);
    // When attachToParent is true, parent must be non-null, or the addView call has no target.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogDeleteConfirmBinding bind(@NonNull View rootView) {
    // When a view is missing, id holds the id that was looked up last.
    int id;
    missingId: {
      // The order btnCancel, btnConfirm, cbDeleteSource, tvMessage decides which id is reported
      // when several views are missing.
      id = R.id.btnCancel;
      TextView btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.btnConfirm;
      TextView btnConfirm = ViewBindings.findChildViewById(rootView, id);
      if (btnConfirm == null) {
        break missingId;
      }

      id = R.id.cbDeleteSource;
      CheckBox cbDeleteSource = ViewBindings.findChildViewById(rootView, id);
      if (cbDeleteSource == null) {
        break missingId;
      }

      id = R.id.tvMessage;
      TextView tvMessage = ViewBindings.findChildViewById(rootView, id);
      if (tvMessage == null) {
        break missingId;
      }

      // The cast to LinearLayout happens only after all four lookups succeed.
      return new DialogDeleteConfirmBinding((LinearLayout) rootView, btnCancel, btnConfirm,
          cbDeleteSource, tvMessage);
    }
    // For example, if cbDeleteSource and tvMessage are both absent, the search stops at
    // cbDeleteSource, so only R.id.cbDeleteSource is turned into a name and appears in the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
