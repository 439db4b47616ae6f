/*
 * Wraps the speed-up choice dialog layout, exposing its normal-download and speed-up buttons and
 * its message text. inflate creates the tree from the layout and passes it to bind. bind finds
 * each child by id and builds the binding only if all three are found.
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

public final class DialogSpeedupChoiceBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnNormalDownload;

  @NonNull
  public final TextView btnSpeedUpDownload;

  @NonNull
  public final TextView tvMessage;

  private DialogSpeedupChoiceBinding(@NonNull LinearLayout rootView,
      @NonNull TextView btnNormalDownload, @NonNull TextView btnSpeedUpDownload,
      @NonNull TextView tvMessage) {
    this.rootView = rootView;
    this.btnNormalDownload = btnNormalDownload;
    this.btnSpeedUpDownload = btnSpeedUpDownload;
    this.tvMessage = tvMessage;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogSpeedupChoiceBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflater has nothing to build layout params from, so the root's layout
    // attributes from the XML are not applied until the view is added somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogSpeedupChoiceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is honoured by addView below, not by the inflater; a null parent with
    // attachToParent true throws NullPointerException there.
    View root = inflater.inflate(R.layout.dialog_speedup_choice, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogSpeedupChoiceBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // If btnSpeedUpDownload is missing, id already holds its value when the break happens, so the
    // message names it and tvMessage is not searched.
    missingId: {
      id = R.id.btnNormalDownload;
      TextView btnNormalDownload = ViewBindings.findChildViewById(rootView, id);
      if (btnNormalDownload == null) {
        break missingId;
      }

      id = R.id.btnSpeedUpDownload;
      TextView btnSpeedUpDownload = ViewBindings.findChildViewById(rootView, id);
      if (btnSpeedUpDownload == null) {
        break missingId;
      }

      id = R.id.tvMessage;
      TextView tvMessage = ViewBindings.findChildViewById(rootView, id);
      if (tvMessage == null) {
        break missingId;
      }

      return new DialogSpeedupChoiceBinding((LinearLayout) rootView, btnNormalDownload,
          btnSpeedUpDownload, tvMessage);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
