/*
 * Gives typed access to 24 child views of the dialog_dlna_cast layout plus its ScrollView root: a
 * RecyclerView, several LinearLayout containers, Buttons, ImageButtons, TextViews, a FrameLayout
 * and three plain Views. The inflate overloads inflate the layout and defer to bind, which looks
 * up every child by id in a fixed order and throws on the first one absent. All fields are final,
 * so one instance stays tied to one view tree, and a new tree needs a new bind.
 */
package com.draveLio.androidApp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.draveLio.androidApp.R;

public final class DialogDlnaCastBinding implements ViewBinding {
  /**
   * The layout's top-level view, returned by getRoot. bind fills it by casting the view it is
   * given, so that view must itself be a ScrollView.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final ImageButton btnCastClose;

  @NonNull
  public final ImageButton btnClose;

  @NonNull
  public final Button btnExitCast;

  @NonNull
  public final Button btnRetry;

  @NonNull
  public final LinearLayout castControlLayout;

  @NonNull
  public final TextView castCurrentTime;

  @NonNull
  public final TextView castDeviceNameText;

  @NonNull
  public final ImageButton castForwardButton;

  @NonNull
  public final TextView castModeHintText;

  @NonNull
  public final ImageButton castPlayPauseButton;

  /**
   * Declared as plain View, as are castProgressPlayed and castProgressThumb, so bind accepts any
   * View subclass under these ids without a ClassCastException.
   */
  @NonNull
  public final View castProgressBackground;

  @NonNull
  public final FrameLayout castProgressContainer;

  @NonNull
  public final View castProgressPlayed;

  @NonNull
  public final View castProgressThumb;

  @NonNull
  public final ImageButton castRewindButton;

  @NonNull
  public final TextView castTitle;

  @NonNull
  public final TextView castTotalTime;

  @NonNull
  public final TextView castVideoTitle;

  @NonNull
  public final LinearLayout deviceSearchLayout;

  @NonNull
  public final TextView dialogTitle;

  @NonNull
  public final LinearLayout emptyView;

  @NonNull
  public final LinearLayout loadingView;

  /**
   * Only the reference is kept; nothing in this class sets an adapter or layout manager on it.
   */
  @NonNull
  public final RecyclerView rvDevices;

  @NonNull
  public final TextView switchDeviceButton;

  /**
   * Private, so the only way to get an instance is through bind after all 24 lookups succeed. The
   * arguments are stored as given, in the same order as the fields.
   */
  private DialogDlnaCastBinding(@NonNull ScrollView rootView, @NonNull ImageButton btnCastClose,
      @NonNull ImageButton btnClose, @NonNull Button btnExitCast, @NonNull Button btnRetry,
      @NonNull LinearLayout castControlLayout, @NonNull TextView castCurrentTime,
      @NonNull TextView castDeviceNameText, @NonNull ImageButton castForwardButton,
      @NonNull TextView castModeHintText, @NonNull ImageButton castPlayPauseButton,
      @NonNull View castProgressBackground, @NonNull FrameLayout castProgressContainer,
      @NonNull View castProgressPlayed, @NonNull View castProgressThumb,
      @NonNull ImageButton castRewindButton, @NonNull TextView castTitle,
      @NonNull TextView castTotalTime, @NonNull TextView castVideoTitle,
      @NonNull LinearLayout deviceSearchLayout, @NonNull TextView dialogTitle,
      @NonNull LinearLayout emptyView, @NonNull LinearLayout loadingView,
      @NonNull RecyclerView rvDevices, @NonNull TextView switchDeviceButton) {
    this.rootView = rootView;
    this.btnCastClose = btnCastClose;
    this.btnClose = btnClose;
    this.btnExitCast = btnExitCast;
    this.btnRetry = btnRetry;
    this.castControlLayout = castControlLayout;
    this.castCurrentTime = castCurrentTime;
    this.castDeviceNameText = castDeviceNameText;
    this.castForwardButton = castForwardButton;
    this.castModeHintText = castModeHintText;
    this.castPlayPauseButton = castPlayPauseButton;
    this.castProgressBackground = castProgressBackground;
    this.castProgressContainer = castProgressContainer;
    this.castProgressPlayed = castProgressPlayed;
    this.castProgressThumb = castProgressThumb;
    this.castRewindButton = castRewindButton;
    this.castTitle = castTitle;
    this.castTotalTime = castTotalTime;
    this.castVideoTitle = castVideoTitle;
    this.deviceSearchLayout = deviceSearchLayout;
    this.dialogTitle = dialogTitle;
    this.emptyView = emptyView;
    this.loadingView = loadingView;
    this.rvDevices = rvDevices;
    this.switchDeviceButton = switchDeviceButton;
  }

  /**
   * Returns the ScrollView type rather than View, so callers can use its scrolling methods without
   * a cast.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogDlnaCastBinding inflate(@NonNull LayoutInflater inflater) {
    // Null parent and false: the root comes back detached, and the caller decides where it goes.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogDlnaCastBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is never told to attach, and parent only supplies layout params. Attachment
    // happens on the next line, so attachToParent true with a null parent throws a
    // NullPointerException at addView.
    View root = inflater.inflate(R.layout.dialog_dlna_cast, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any attach, so a missing child throws even though the root was already added
    // to parent.
    return bind(root);
  }

  @NonNull
  public static DialogDlnaCastBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup writes its id before searching, so breaking out of this labeled block leaves id
    // at the missing view. Later ids are never reached, and the exception names only the first
    // absent view in this order.
    missingId: {
      id = R.id.btn_cast_close;
      // findChildViewById is generic, so the cast to ImageButton happens at this assignment. A
      // view with this id of another class throws ClassCastException here instead of yielding
      // null.
      ImageButton btnCastClose = ViewBindings.findChildViewById(rootView, id);
      if (btnCastClose == null) {
        break missingId;
      }

      id = R.id.btn_close;
      ImageButton btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.btn_exit_cast;
      Button btnExitCast = ViewBindings.findChildViewById(rootView, id);
      if (btnExitCast == null) {
        break missingId;
      }

      id = R.id.btn_retry;
      Button btnRetry = ViewBindings.findChildViewById(rootView, id);
      if (btnRetry == null) {
        break missingId;
      }

      id = R.id.cast_control_layout;
      LinearLayout castControlLayout = ViewBindings.findChildViewById(rootView, id);
      if (castControlLayout == null) {
        break missingId;
      }

      id = R.id.castCurrentTime;
      TextView castCurrentTime = ViewBindings.findChildViewById(rootView, id);
      if (castCurrentTime == null) {
        break missingId;
      }

      id = R.id.castDeviceNameText;
      TextView castDeviceNameText = ViewBindings.findChildViewById(rootView, id);
      if (castDeviceNameText == null) {
        break missingId;
      }

      id = R.id.castForwardButton;
      ImageButton castForwardButton = ViewBindings.findChildViewById(rootView, id);
      if (castForwardButton == null) {
        break missingId;
      }

      id = R.id.castModeHintText;
      TextView castModeHintText = ViewBindings.findChildViewById(rootView, id);
      if (castModeHintText == null) {
        break missingId;
      }

      id = R.id.castPlayPauseButton;
      ImageButton castPlayPauseButton = ViewBindings.findChildViewById(rootView, id);
      if (castPlayPauseButton == null) {
        break missingId;
      }

      id = R.id.castProgressBackground;
      View castProgressBackground = ViewBindings.findChildViewById(rootView, id);
      if (castProgressBackground == null) {
        break missingId;
      }

      id = R.id.castProgressContainer;
      FrameLayout castProgressContainer = ViewBindings.findChildViewById(rootView, id);
      if (castProgressContainer == null) {
        break missingId;
      }

      id = R.id.castProgressPlayed;
      View castProgressPlayed = ViewBindings.findChildViewById(rootView, id);
      if (castProgressPlayed == null) {
        break missingId;
      }

      id = R.id.castProgressThumb;
      View castProgressThumb = ViewBindings.findChildViewById(rootView, id);
      if (castProgressThumb == null) {
        break missingId;
      }

      id = R.id.castRewindButton;
      ImageButton castRewindButton = ViewBindings.findChildViewById(rootView, id);
      if (castRewindButton == null) {
        break missingId;
      }

      id = R.id.cast_title;
      TextView castTitle = ViewBindings.findChildViewById(rootView, id);
      if (castTitle == null) {
        break missingId;
      }

      id = R.id.castTotalTime;
      TextView castTotalTime = ViewBindings.findChildViewById(rootView, id);
      if (castTotalTime == null) {
        break missingId;
      }

      id = R.id.castVideoTitle;
      TextView castVideoTitle = ViewBindings.findChildViewById(rootView, id);
      if (castVideoTitle == null) {
        break missingId;
      }

      id = R.id.device_search_layout;
      LinearLayout deviceSearchLayout = ViewBindings.findChildViewById(rootView, id);
      if (deviceSearchLayout == null) {
        break missingId;
      }

      id = R.id.dialog_title;
      TextView dialogTitle = ViewBindings.findChildViewById(rootView, id);
      if (dialogTitle == null) {
        break missingId;
      }

      id = R.id.empty_view;
      LinearLayout emptyView = ViewBindings.findChildViewById(rootView, id);
      if (emptyView == null) {
        break missingId;
      }

      id = R.id.loading_view;
      LinearLayout loadingView = ViewBindings.findChildViewById(rootView, id);
      if (loadingView == null) {
        break missingId;
      }

      id = R.id.rv_devices;
      RecyclerView rvDevices = ViewBindings.findChildViewById(rootView, id);
      if (rvDevices == null) {
        break missingId;
      }

      // This is the last check: once it passes, every required view has been found, and
      // construction cannot fail on a missing id.
      id = R.id.switchDeviceButton;
      TextView switchDeviceButton = ViewBindings.findChildViewById(rootView, id);
      if (switchDeviceButton == null) {
        break missingId;
      }

      // Arguments must follow the constructor's parameter order. Many share a type, so swapping
      // two TextViews such as castCurrentTime and castTotalTime would compile yet wire each field
      // to the wrong view. The ScrollView cast throws ClassCastException if rootView is any other
      // type.
      return new DialogDlnaCastBinding((ScrollView) rootView, btnCastClose, btnClose, btnExitCast,
          btnRetry, castControlLayout, castCurrentTime, castDeviceNameText, castForwardButton,
          castModeHintText, castPlayPauseButton, castProgressBackground, castProgressContainer,
          castProgressPlayed, castProgressThumb, castRewindButton, castTitle, castTotalTime,
          castVideoTitle, deviceSearchLayout, dialogTitle, emptyView, loadingView, rvDevices,
          switchDeviceButton);
    }
    // getResourceName turns the numeric id into its full package:type/entry name for the message,
    // so with btn_retry absent the text ends in :id/btn_retry. The failure is thrown rather than
    // returned, so no partial binding ever reaches a caller.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
