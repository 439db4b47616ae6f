/*
 * Binds the dialog_clear_confirm layout, a LinearLayout holding cancel and confirm text views and
 * the cbDeleteSource check box. The inflate methods create the tree and pass it to bind. bind
 * looks up the three children in order and either returns a binding with all of them set or
 * throws, naming the first one it could not find.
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

public final class DialogClearConfirmBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnCancel;

  @NonNull
  public final TextView btnConfirm;

  @NonNull
  public final CheckBox cbDeleteSource;

  /**
   * The constructor is private, so only bind creates instances, and always with all three views
   * present.
   */
  private DialogClearConfirmBinding(@NonNull LinearLayout rootView, @NonNull TextView btnCancel,
      @NonNull TextView btnConfirm, @NonNull CheckBox cbDeleteSource) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.btnConfirm = btnConfirm;
    this.cbDeleteSource = cbDeleteSource;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogClearConfirmBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogClearConfirmBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating without attaching lets the parent supply layout params while root stays the
    // dialog's own LinearLayout.
    View root = inflater.inflate(R.layout.dialog_clear_confirm, parent, false);
    // When attachToParent is true, parent must not be null, because addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogClearConfirmBinding bind(@NonNull View rootView) {
    // When a view is missing, id holds the id that was looked up last.
    int id;
    missingId: {
      // The views are checked in the order btnCancel, btnConfirm, cbDeleteSource, and the first
      // missing one ends the search.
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

      // The LinearLayout cast is reached only after all lookups pass, so a missing child is
      // reported before a wrong root type.
      return new DialogClearConfirmBinding((LinearLayout) rootView, btnCancel, btnConfirm,
          cbDeleteSource);
    }
    // For example, if btnConfirm is missing, id holds R.id.btnConfirm here, the message names it,
    // and cbDeleteSource is never searched for.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
