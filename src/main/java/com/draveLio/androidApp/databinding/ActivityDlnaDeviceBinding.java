/*
 * Holds typed references to the views of the activity_dlna_device layout: a toolbar, device-list
 * and controller containers, playback and volume buttons, empty and loading views, two circle
 * views, a RecyclerView and text labels. inflate inflates the layout and passes it to bind, which
 * looks up nineteen children once and stops at the first missing one, so every public field is
 * non-null once an instance exists. rootLayout and the private rootView are the same
 * ConstraintLayout object.
 */
package com.draveLio.androidApp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.draveLio.androidApp.R;

public final class ActivityDlnaDeviceBinding implements ViewBinding {
  /**
   * This is what getRoot returns: the view passed to bind, cast to ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageButton btnBackDlna;

  @NonNull
  public final ImageButton btnNext;

  @NonNull
  public final ImageButton btnPlayPause;

  @NonNull
  public final ImageButton btnPrevious;

  @NonNull
  public final ImageButton btnRefreshDlna;

  @NonNull
  public final ImageButton btnVolumeDown;

  @NonNull
  public final ImageButton btnVolumeUp;

  @NonNull
  public final Button btnWifiSettings;

  @NonNull
  public final ConstraintLayout controllerContainer;

  @NonNull
  public final ConstraintLayout deviceListContainer;

  @NonNull
  public final TextView discoveredDevicesLabel;

  @NonNull
  public final LinearLayout emptyView;

  /**
   * innerCircle and outerCircle are bound as plain View, so only View methods are available on
   * them without a cast.
   */
  @NonNull
  public final View innerCircle;

  @NonNull
  public final LinearLayout loadingView;

  @NonNull
  public final View outerCircle;

  /**
   * rootLayout is not a separate child; bind sets it to the root view itself, so it is the same
   * object as rootView and getRoot.
   */
  @NonNull
  public final ConstraintLayout rootLayout;

  @NonNull
  public final RecyclerView rvContent;

  @NonNull
  public final TextView subtitleText;

  @NonNull
  public final TextView titleText;

  @NonNull
  public final Toolbar toolbar;

  /**
   * The constructor is private; instances come only from bind, which has already checked every
   * looked-up argument for null.
   */
  private ActivityDlnaDeviceBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton btnBackDlna, @NonNull ImageButton btnNext,
      @NonNull ImageButton btnPlayPause, @NonNull ImageButton btnPrevious,
      @NonNull ImageButton btnRefreshDlna, @NonNull ImageButton btnVolumeDown,
      @NonNull ImageButton btnVolumeUp, @NonNull Button btnWifiSettings,
      @NonNull ConstraintLayout controllerContainer, @NonNull ConstraintLayout deviceListContainer,
      @NonNull TextView discoveredDevicesLabel, @NonNull LinearLayout emptyView,
      @NonNull View innerCircle, @NonNull LinearLayout loadingView, @NonNull View outerCircle,
      @NonNull ConstraintLayout rootLayout, @NonNull RecyclerView rvContent,
      @NonNull TextView subtitleText, @NonNull TextView titleText, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.btnBackDlna = btnBackDlna;
    this.btnNext = btnNext;
    this.btnPlayPause = btnPlayPause;
    this.btnPrevious = btnPrevious;
    this.btnRefreshDlna = btnRefreshDlna;
    this.btnVolumeDown = btnVolumeDown;
    this.btnVolumeUp = btnVolumeUp;
    this.btnWifiSettings = btnWifiSettings;
    this.controllerContainer = controllerContainer;
    this.deviceListContainer = deviceListContainer;
    this.discoveredDevicesLabel = discoveredDevicesLabel;
    this.emptyView = emptyView;
    this.innerCircle = innerCircle;
    this.loadingView = loadingView;
    this.outerCircle = outerCircle;
    this.rootLayout = rootLayout;
    this.rvContent = rvContent;
    this.subtitleText = subtitleText;
    this.titleText = titleText;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityDlnaDeviceBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attachment, so the caller must place the returned root
    // itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDlnaDeviceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false and adding the view afterwards keeps one path for both cases; if
    // attachToParent is true with a null parent, addView throws NullPointerException.
    View root = inflater.inflate(R.layout.activity_dlna_device, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityDlnaDeviceBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; a missing one breaks out with its id.
    int id;
    // Lookups run in the same order as the fields, so when several views are missing the error
    // reports the first, for example btn_back_dlna before toolbar.
    missingId: {
      id = R.id.btn_back_dlna;
      // findChildViewById returns null rather than throwing when the id is absent, which is what
      // lets each check break out to the shared error.
      ImageButton btnBackDlna = ViewBindings.findChildViewById(rootView, id);
      if (btnBackDlna == null) {
        break missingId;
      }

      id = R.id.btn_next;
      ImageButton btnNext = ViewBindings.findChildViewById(rootView, id);
      if (btnNext == null) {
        break missingId;
      }

      id = R.id.btn_play_pause;
      ImageButton btnPlayPause = ViewBindings.findChildViewById(rootView, id);
      if (btnPlayPause == null) {
        break missingId;
      }

      id = R.id.btn_previous;
      ImageButton btnPrevious = ViewBindings.findChildViewById(rootView, id);
      if (btnPrevious == null) {
        break missingId;
      }

      id = R.id.btn_refresh_dlna;
      ImageButton btnRefreshDlna = ViewBindings.findChildViewById(rootView, id);
      if (btnRefreshDlna == null) {
        break missingId;
      }

      id = R.id.btn_volume_down;
      ImageButton btnVolumeDown = ViewBindings.findChildViewById(rootView, id);
      if (btnVolumeDown == null) {
        break missingId;
      }

      id = R.id.btn_volume_up;
      ImageButton btnVolumeUp = ViewBindings.findChildViewById(rootView, id);
      if (btnVolumeUp == null) {
        break missingId;
      }

      id = R.id.btn_wifi_settings;
      // This one is looked up as Button, not ImageButton; a view of another type under this id
      // fails with ClassCastException at the assignment rather than with the missing-view error.
      Button btnWifiSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnWifiSettings == null) {
        break missingId;
      }

      id = R.id.controller_container;
      ConstraintLayout controllerContainer = ViewBindings.findChildViewById(rootView, id);
      if (controllerContainer == null) {
        break missingId;
      }

      id = R.id.device_list_container;
      ConstraintLayout deviceListContainer = ViewBindings.findChildViewById(rootView, id);
      if (deviceListContainer == null) {
        break missingId;
      }

      id = R.id.discovered_devices_label;
      TextView discoveredDevicesLabel = ViewBindings.findChildViewById(rootView, id);
      if (discoveredDevicesLabel == null) {
        break missingId;
      }

      id = R.id.empty_view;
      LinearLayout emptyView = ViewBindings.findChildViewById(rootView, id);
      if (emptyView == null) {
        break missingId;
      }

      id = R.id.inner_circle;
      // inner_circle and outer_circle need only be some View, so any widget type under these ids
      // passes.
      View innerCircle = ViewBindings.findChildViewById(rootView, id);
      if (innerCircle == null) {
        break missingId;
      }

      id = R.id.loading_view;
      LinearLayout loadingView = ViewBindings.findChildViewById(rootView, id);
      if (loadingView == null) {
        break missingId;
      }

      id = R.id.outer_circle;
      View outerCircle = ViewBindings.findChildViewById(rootView, id);
      if (outerCircle == null) {
        break missingId;
      }

      // No lookup is needed: rootLayout is the root itself, and the cast throws ClassCastException
      // if the layout's root is not a ConstraintLayout.
      ConstraintLayout rootLayout = (ConstraintLayout) rootView;

      id = R.id.rv_content;
      RecyclerView rvContent = ViewBindings.findChildViewById(rootView, id);
      if (rvContent == null) {
        break missingId;
      }

      id = R.id.subtitle_text;
      TextView subtitleText = ViewBindings.findChildViewById(rootView, id);
      if (subtitleText == null) {
        break missingId;
      }

      id = R.id.title_text;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      // This is the androidx.appcompat Toolbar, not android.widget.Toolbar; a view of the platform
      // type under this id would not match.
      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // Reached only after all nineteen lookups succeed; rootView is cast again for the private
      // root field, so both fields refer to the same object.
      return new ActivityDlnaDeviceBinding((ConstraintLayout) rootView, btnBackDlna, btnNext,
          btnPlayPause, btnPrevious, btnRefreshDlna, btnVolumeDown, btnVolumeUp, btnWifiSettings,
          controllerContainer, deviceListContainer, discoveredDevicesLabel, emptyView, innerCircle,
          loadingView, outerCircle, rootLayout, rvContent, subtitleText, titleText, toolbar);
    }
    // Runs only on a break, with id left at the first id whose lookup failed; its resource name
    // goes into the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
