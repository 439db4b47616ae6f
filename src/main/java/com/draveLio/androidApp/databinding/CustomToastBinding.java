/*
 * Gives typed access to the custom_toast layout, whose root is a CardView, and to its six child
 * views. The inflate methods build the view tree and pass it to bind. bind looks up each child by
 * id and builds the binding only if all are present; otherwise it throws, naming the first missing
 * id.
 */
package com.draveLio.androidApp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.draveLio.androidApp.R;

public final class CustomToastBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final ImageView closeButton;

  @NonNull
  public final TextView enterButton;

  @NonNull
  public final TextView progressText;

  @NonNull
  public final TextView tagText;

  @NonNull
  public final ImageView thumbnailImage;

  @NonNull
  public final TextView titleText;

  /**
   * The constructor is private, so instances come only from bind, after every child has been
   * checked for null.
   */
  private CustomToastBinding(@NonNull CardView rootView, @NonNull ImageView closeButton,
      @NonNull TextView enterButton, @NonNull TextView progressText, @NonNull TextView tagText,
      @NonNull ImageView thumbnailImage, @NonNull TextView titleText) {
    this.rootView = rootView;
    this.closeButton = closeButton;
    this.enterButton = enterButton;
    this.progressText = progressText;
    this.tagText = tagText;
    this.thumbnailImage = thumbnailImage;
    this.titleText = titleText;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static CustomToastBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CustomToastBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, when given, only supplies the root's layout params. Attaching happens separately
    // below, so root is always the inflated CardView.
    View root = inflater.inflate(R.layout.custom_toast, parent, false);
    // When attachToParent is true, parent must be non-null, because addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CustomToastBinding bind(@NonNull View rootView) {
    // When a view is missing, id holds the id that was looked up last.
    int id;
    missingId: {
      // The lookup order sets which id is reported: closeButton is checked first and titleText
      // last.
      id = R.id.closeButton;
      ImageView closeButton = ViewBindings.findChildViewById(rootView, id);
      if (closeButton == null) {
        break missingId;
      }

      id = R.id.enterButton;
      TextView enterButton = ViewBindings.findChildViewById(rootView, id);
      if (enterButton == null) {
        break missingId;
      }

      id = R.id.progressText;
      TextView progressText = ViewBindings.findChildViewById(rootView, id);
      if (progressText == null) {
        break missingId;
      }

      id = R.id.tagText;
      TextView tagText = ViewBindings.findChildViewById(rootView, id);
      if (tagText == null) {
        break missingId;
      }

      id = R.id.thumbnailImage;
      ImageView thumbnailImage = ViewBindings.findChildViewById(rootView, id);
      if (thumbnailImage == null) {
        break missingId;
      }

      id = R.id.titleText;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      // The CardView cast runs only after all six lookups succeed. A tree that both lacks a child
      // and has another root type therefore reports the missing id, not a ClassCastException.
      return new CustomToastBinding((CardView) rootView, closeButton, enterButton, progressText,
          tagText, thumbnailImage, titleText);
    }
    // For example, if thumbnailImage is missing, id holds R.id.thumbnailImage at this point, the
    // message names it, and titleText is never looked up.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
