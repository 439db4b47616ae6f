/*
 * Binds the swipe-guide overlay layout, whose FrameLayout root holds a LinearLayout container, two
 * ImageViews and a TextView. inflate expands the resource and passes the root to bind. bind
 * resolves the four children in order and throws NullPointerException naming the first missing id.
 * The root is exposed twice, through getRoot and as swipeGuideOverlay, both referencing the same
 * view.
 */
package com.draveLio.androidApp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.draveLio.androidApp.R;

public final class LayoutSwipeGuideOverlayBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout centerContainer;

  @NonNull
  public final ImageView guidePhoneImage;

  @NonNull
  public final TextView guideText;

  @NonNull
  public final ImageView swipeAnimation;

  /**
   * Same object as rootView; it is set from the root rather than found by a lookup.
   */
  @NonNull
  public final FrameLayout swipeGuideOverlay;

  private LayoutSwipeGuideOverlayBinding(@NonNull FrameLayout rootView,
      @NonNull LinearLayout centerContainer, @NonNull ImageView guidePhoneImage,
      @NonNull TextView guideText, @NonNull ImageView swipeAnimation,
      @NonNull FrameLayout swipeGuideOverlay) {
    this.rootView = rootView;
    this.centerContainer = centerContainer;
    this.guidePhoneImage = guidePhoneImage;
    this.guideText = guideText;
    this.swipeAnimation = swipeAnimation;
    this.swipeGuideOverlay = swipeGuideOverlay;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutSwipeGuideOverlayBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutSwipeGuideOverlayBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // False keeps the returned view the FrameLayout root that bind casts. A null parent with
    // attachToParent true fails at addView.
    View root = inflater.inflate(R.layout.layout_swipe_guide_overlay, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutSwipeGuideOverlayBinding bind(@NonNull View rootView) {
    // A missing child view breaks out with its id so it can be reported.
    int id;
    missingId: {
      id = R.id.centerContainer;
      // The lookup result is cast to LinearLayout on assignment, so a view with this id but
      // another type throws ClassCastException instead of breaking out.
      LinearLayout centerContainer = ViewBindings.findChildViewById(rootView, id);
      if (centerContainer == null) {
        break missingId;
      }

      id = R.id.guidePhoneImage;
      ImageView guidePhoneImage = ViewBindings.findChildViewById(rootView, id);
      if (guidePhoneImage == null) {
        break missingId;
      }

      id = R.id.guideText;
      TextView guideText = ViewBindings.findChildViewById(rootView, id);
      if (guideText == null) {
        break missingId;
      }

      // If only swipeAnimation is missing, the three earlier lookups succeed and the message names
      // swipeAnimation.
      id = R.id.swipeAnimation;
      ImageView swipeAnimation = ViewBindings.findChildViewById(rootView, id);
      if (swipeAnimation == null) {
        break missingId;
      }

      // The root itself is not searched for, since the lookups cover the views under it; it is
      // reused under this name.
      FrameLayout swipeGuideOverlay = (FrameLayout) rootView;

      // Both casts throw ClassCastException if the layout root is not a FrameLayout.
      return new LayoutSwipeGuideOverlayBinding((FrameLayout) rootView, centerContainer,
          guidePhoneImage, guideText, swipeAnimation, swipeGuideOverlay);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
