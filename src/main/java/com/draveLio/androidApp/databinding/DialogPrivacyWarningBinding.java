/*
 * Binds the dialog_privacy_warning layout, whose root is a CardView, with two Buttons and two
 * TextViews held as final fields. inflate creates the view tree and hands it to bind. bind
 * resolves all four children by id and builds the instance only if none is missing.
 */
package com.draveLio.androidApp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.draveLio.androidApp.R;

public final class DialogPrivacyWarningBinding implements ViewBinding {
  /**
   * Typed CardView, so getRoot returns it without a cast. bind requires the view it is given to be
   * a CardView.
   */
  @NonNull
  private final CardView rootView;

  @NonNull
  public final Button btnAgree;

  @NonNull
  public final Button btnDisagreeAndExit;

  @NonNull
  public final TextView tvTitle;

  @NonNull
  public final TextView tvWarningContent;

  private DialogPrivacyWarningBinding(@NonNull CardView rootView, @NonNull Button btnAgree,
      @NonNull Button btnDisagreeAndExit, @NonNull TextView tvTitle,
      @NonNull TextView tvWarningContent) {
    this.rootView = rootView;
    this.btnAgree = btnAgree;
    this.btnDisagreeAndExit = btnDisagreeAndExit;
    this.tvTitle = tvTitle;
    this.tvWarningContent = tvWarningContent;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogPrivacyWarningBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogPrivacyWarningBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is honoured after inflation by addView, not by the inflater, so bind sees the
    // same tree either way. A null parent with attachToParent true throws there.
    View root = inflater.inflate(R.layout.dialog_privacy_warning, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogPrivacyWarningBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run btnAgree, btnDisagreeAndExit, tvTitle, then tvWarningContent. The first absent
    // one ends the block, and its id is what the message reports.
    missingId: {
      id = R.id.btnAgree;
      Button btnAgree = ViewBindings.findChildViewById(rootView, id);
      if (btnAgree == null) {
        break missingId;
      }

      id = R.id.btnDisagreeAndExit;
      Button btnDisagreeAndExit = ViewBindings.findChildViewById(rootView, id);
      if (btnDisagreeAndExit == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      id = R.id.tvWarningContent;
      TextView tvWarningContent = ViewBindings.findChildViewById(rootView, id);
      if (tvWarningContent == null) {
        break missingId;
      }

      return new DialogPrivacyWarningBinding((CardView) rootView, btnAgree, btnDisagreeAndExit,
          tvTitle, tvWarningContent);
    }
    // getResourceName yields the id's full resource name. The message therefore reads Missing
    // required view with ID: followed by a name such as package:id/tvTitle.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
