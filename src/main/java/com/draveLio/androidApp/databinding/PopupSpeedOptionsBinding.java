/*
 * Holds typed references to the LinearLayout root of the speed options popup and to the six
 * TextViews for its speed choices. inflate loads R.layout.popup_speed_options, attaches it only on
 * request, and passes it to bind, which finds each choice by id before calling the private
 * constructor. The root itself doubles as speedOptionContainer, so getRoot and that field return
 * the same object.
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

public final class PopupSpeedOptionsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * The six speed fields are filled by bind from the underscored ids, for example speed12x from
   * R.id.speed_12x; none is null once built.
   */
  @NonNull
  public final TextView speed12x;

  @NonNull
  public final TextView speed15x;

  @NonNull
  public final TextView speed1x;

  @NonNull
  public final TextView speed25x;

  @NonNull
  public final TextView speed2x;

  @NonNull
  public final TextView speed3x;

  /**
   * Not looked up among the children: bind assigns the root view here.
   */
  @NonNull
  public final LinearLayout speedOptionContainer;

  private PopupSpeedOptionsBinding(@NonNull LinearLayout rootView, @NonNull TextView speed12x,
      @NonNull TextView speed15x, @NonNull TextView speed1x, @NonNull TextView speed25x,
      @NonNull TextView speed2x, @NonNull TextView speed3x,
      @NonNull LinearLayout speedOptionContainer) {
    this.rootView = rootView;
    this.speed12x = speed12x;
    this.speed15x = speed15x;
    this.speed1x = speed1x;
    this.speed25x = speed25x;
    this.speed2x = speed2x;
    this.speed3x = speed3x;
    this.speedOptionContainer = speedOptionContainer;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PopupSpeedOptionsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PopupSpeedOptionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the popup root itself is returned; parent, if given, only
    // supplies LayoutParams, and a true attachToParent needs a non-null parent for addView.
    View root = inflater.inflate(R.layout.popup_speed_options, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PopupSpeedOptionsBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id kept for the error message.
    int id;
    missingId: {
      id = R.id.speed_12x;
      TextView speed12x = ViewBindings.findChildViewById(rootView, id);
      if (speed12x == null) {
        break missingId;
      }

      id = R.id.speed_15x;
      TextView speed15x = ViewBindings.findChildViewById(rootView, id);
      if (speed15x == null) {
        break missingId;
      }

      id = R.id.speed_1x;
      TextView speed1x = ViewBindings.findChildViewById(rootView, id);
      if (speed1x == null) {
        break missingId;
      }

      id = R.id.speed_25x;
      TextView speed25x = ViewBindings.findChildViewById(rootView, id);
      if (speed25x == null) {
        break missingId;
      }

      id = R.id.speed_2x;
      TextView speed2x = ViewBindings.findChildViewById(rootView, id);
      if (speed2x == null) {
        break missingId;
      }

      id = R.id.speed_3x;
      TextView speed3x = ViewBindings.findChildViewById(rootView, id);
      if (speed3x == null) {
        break missingId;
      }

      // Assigned from the root rather than found by id; this cast and the one below throw
      // ClassCastException if the root is not a LinearLayout.
      LinearLayout speedOptionContainer = (LinearLayout) rootView;

      return new PopupSpeedOptionsBinding((LinearLayout) rootView, speed12x, speed15x, speed1x,
          speed25x, speed2x, speed3x, speedOptionContainer);
    }
    // id still holds the first speed id whose lookup failed; if speed_25x is absent, for example,
    // the first three lookups succeed and the message names speed_25x.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
