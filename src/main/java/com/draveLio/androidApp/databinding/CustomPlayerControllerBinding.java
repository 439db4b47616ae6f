/*
 * Gives typed access to every view in the custom_player_controller layout, so player code never
 * looks controls up by id itself. Callers either use one of the two inflate methods, which both
 * end in bind, or call bind on a view tree they already hold. bind looks up each required child in
 * a fixed order and calls the private constructor only when all of them were found and the root is
 * a ConstraintLayout. Any missing id stops the lookups and raises an exception naming that id, so
 * a binding never holds a null field.
 */
package com.draveLio.androidApp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.draveLio.androidApp.R;

/**
 * Every field is final and set once in the constructor, so an instance stays tied to the one view
 * tree it was bound to. Inflating again gives a new instance with new views.
 */
public final class CustomPlayerControllerBinding implements ViewBinding {
  /**
   * This is the same object as playerRootLayout. It is kept private and returned through getRoot,
   * which is what the ViewBinding interface asks for.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageButton backButtonOnPlayer;

  @NonNull
  public final ImageButton castToTv;

  @NonNull
  public final ImageView castingIcon;

  @NonNull
  public final LinearLayout castingOverlay;

  @NonNull
  public final TextView castingText;

  @NonNull
  public final LinearLayout centerControlLayout;

  @NonNull
  public final ImageButton centerPlayPauseButton;

  @NonNull
  public final TextView currentTime;

  @NonNull
  public final TextView downloadNewBadge;

  @NonNull
  public final ImageButton downloadVideo;

  /**
   * This is looked up under the id exo_controller, not under a camelCase id matching this field
   * name.
   */
  @NonNull
  public final ConstraintLayout exoController;

  @NonNull
  public final ImageButton forward15Button;

  @NonNull
  public final ImageButton fullscreenButton;

  @NonNull
  public final ImageButton playPauseButton;

  /**
   * No lookup fills this field: bind assigns the root view itself here, so this field and getRoot
   * return the same ConstraintLayout.
   */
  @NonNull
  public final ConstraintLayout playerRootLayout;

  @NonNull
  public final View progressBackground;

  @NonNull
  public final View progressBuffered;

  @NonNull
  public final FrameLayout progressContainer;

  @NonNull
  public final View progressPlayed;

  @NonNull
  public final View progressThumb;

  @NonNull
  public final Button retrySearchButton;

  @NonNull
  public final ImageButton rewind15Button;

  @NonNull
  public final ImageButton share;

  /**
   * This field and the four share fields after it use snake_case ids such as share_board, while
   * the other views use camelCase ids.
   */
  @NonNull
  public final LinearLayout shareBoard;

  @NonNull
  public final LinearLayout shareCircle;

  @NonNull
  public final LinearLayout shareQq;

  @NonNull
  public final LinearLayout shareQzone;

  @NonNull
  public final LinearLayout shareWx;

  @NonNull
  public final TextView speedButton;

  @NonNull
  public final TextView totalTime;

  /**
   * The constructor is private, so bind is the only way to get an instance, and bind passes each
   * argument only after checking it is not null.
   */
  private CustomPlayerControllerBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton backButtonOnPlayer, @NonNull ImageButton castToTv,
      @NonNull ImageView castingIcon, @NonNull LinearLayout castingOverlay,
      @NonNull TextView castingText, @NonNull LinearLayout centerControlLayout,
      @NonNull ImageButton centerPlayPauseButton, @NonNull TextView currentTime,
      @NonNull TextView downloadNewBadge, @NonNull ImageButton downloadVideo,
      @NonNull ConstraintLayout exoController, @NonNull ImageButton forward15Button,
      @NonNull ImageButton fullscreenButton, @NonNull ImageButton playPauseButton,
      @NonNull ConstraintLayout playerRootLayout, @NonNull View progressBackground,
      @NonNull View progressBuffered, @NonNull FrameLayout progressContainer,
      @NonNull View progressPlayed, @NonNull View progressThumb, @NonNull Button retrySearchButton,
      @NonNull ImageButton rewind15Button, @NonNull ImageButton share,
      @NonNull LinearLayout shareBoard, @NonNull LinearLayout shareCircle,
      @NonNull LinearLayout shareQq, @NonNull LinearLayout shareQzone,
      @NonNull LinearLayout shareWx, @NonNull TextView speedButton, @NonNull TextView totalTime) {
    this.rootView = rootView;
    this.backButtonOnPlayer = backButtonOnPlayer;
    this.castToTv = castToTv;
    this.castingIcon = castingIcon;
    this.castingOverlay = castingOverlay;
    this.castingText = castingText;
    this.centerControlLayout = centerControlLayout;
    this.centerPlayPauseButton = centerPlayPauseButton;
    this.currentTime = currentTime;
    this.downloadNewBadge = downloadNewBadge;
    this.downloadVideo = downloadVideo;
    this.exoController = exoController;
    this.forward15Button = forward15Button;
    this.fullscreenButton = fullscreenButton;
    this.playPauseButton = playPauseButton;
    this.playerRootLayout = playerRootLayout;
    this.progressBackground = progressBackground;
    this.progressBuffered = progressBuffered;
    this.progressContainer = progressContainer;
    this.progressPlayed = progressPlayed;
    this.progressThumb = progressThumb;
    this.retrySearchButton = retrySearchButton;
    this.rewind15Button = rewind15Button;
    this.share = share;
    this.shareBoard = shareBoard;
    this.shareCircle = shareCircle;
    this.shareQq = shareQq;
    this.shareQzone = shareQzone;
    this.shareWx = shareWx;
    this.speedButton = speedButton;
    this.totalTime = totalTime;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CustomPlayerControllerBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflater has nothing to resolve the root's layout_ attributes against,
    // and the caller must attach the returned root itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CustomPlayerControllerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false is always passed here, even when attachToParent is true. The parent only supplies
    // layout params for the root, and attaching is done below, so root stays the inflated layout.
    // An attaching inflate would return the parent instead.
    View root = inflater.inflate(R.layout.custom_player_controller, parent, false);
    // When attachToParent is true, parent must be non-null, because addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CustomPlayerControllerBinding bind(@NonNull View rootView) {
    // When a view is missing, id holds the id that was looked up last.
    int id;
    // Each failed lookup breaks out of this labeled block to the throw after it. Reaching the
    // return inside the block means every lookup succeeded.
    missingId: {
      id = R.id.backButtonOnPlayer;
      // findChildViewById searches below rootView and not rootView itself, which is why the root
      // is obtained by a cast further down rather than by id.
      ImageButton backButtonOnPlayer = ViewBindings.findChildViewById(rootView, id);
      if (backButtonOnPlayer == null) {
        break missingId;
      }

      id = R.id.castToTv;
      ImageButton castToTv = ViewBindings.findChildViewById(rootView, id);
      if (castToTv == null) {
        break missingId;
      }

      id = R.id.castingIcon;
      ImageView castingIcon = ViewBindings.findChildViewById(rootView, id);
      if (castingIcon == null) {
        break missingId;
      }

      id = R.id.castingOverlay;
      LinearLayout castingOverlay = ViewBindings.findChildViewById(rootView, id);
      if (castingOverlay == null) {
        break missingId;
      }

      id = R.id.castingText;
      TextView castingText = ViewBindings.findChildViewById(rootView, id);
      if (castingText == null) {
        break missingId;
      }

      id = R.id.centerControlLayout;
      LinearLayout centerControlLayout = ViewBindings.findChildViewById(rootView, id);
      if (centerControlLayout == null) {
        break missingId;
      }

      id = R.id.centerPlayPauseButton;
      ImageButton centerPlayPauseButton = ViewBindings.findChildViewById(rootView, id);
      if (centerPlayPauseButton == null) {
        break missingId;
      }

      id = R.id.currentTime;
      TextView currentTime = ViewBindings.findChildViewById(rootView, id);
      if (currentTime == null) {
        break missingId;
      }

      id = R.id.downloadNewBadge;
      TextView downloadNewBadge = ViewBindings.findChildViewById(rootView, id);
      if (downloadNewBadge == null) {
        break missingId;
      }

      id = R.id.downloadVideo;
      ImageButton downloadVideo = ViewBindings.findChildViewById(rootView, id);
      if (downloadVideo == null) {
        break missingId;
      }

      id = R.id.exo_controller;
      ConstraintLayout exoController = ViewBindings.findChildViewById(rootView, id);
      if (exoController == null) {
        break missingId;
      }

      id = R.id.forward15Button;
      ImageButton forward15Button = ViewBindings.findChildViewById(rootView, id);
      if (forward15Button == null) {
        break missingId;
      }

      id = R.id.fullscreenButton;
      ImageButton fullscreenButton = ViewBindings.findChildViewById(rootView, id);
      if (fullscreenButton == null) {
        break missingId;
      }

      id = R.id.playPauseButton;
      ImageButton playPauseButton = ViewBindings.findChildViewById(rootView, id);
      if (playPauseButton == null) {
        break missingId;
      }

      // This cast runs before the progress lookups. A root of another type therefore fails here
      // with ClassCastException, even when a later id is also missing.
      ConstraintLayout playerRootLayout = (ConstraintLayout) rootView;

      id = R.id.progressBackground;
      View progressBackground = ViewBindings.findChildViewById(rootView, id);
      if (progressBackground == null) {
        break missingId;
      }

      id = R.id.progressBuffered;
      View progressBuffered = ViewBindings.findChildViewById(rootView, id);
      if (progressBuffered == null) {
        break missingId;
      }

      id = R.id.progressContainer;
      FrameLayout progressContainer = ViewBindings.findChildViewById(rootView, id);
      if (progressContainer == null) {
        break missingId;
      }

      id = R.id.progressPlayed;
      View progressPlayed = ViewBindings.findChildViewById(rootView, id);
      if (progressPlayed == null) {
        break missingId;
      }

      id = R.id.progressThumb;
      View progressThumb = ViewBindings.findChildViewById(rootView, id);
      if (progressThumb == null) {
        break missingId;
      }

      id = R.id.retrySearchButton;
      Button retrySearchButton = ViewBindings.findChildViewById(rootView, id);
      if (retrySearchButton == null) {
        break missingId;
      }

      id = R.id.rewind15Button;
      ImageButton rewind15Button = ViewBindings.findChildViewById(rootView, id);
      if (rewind15Button == null) {
        break missingId;
      }

      id = R.id.share;
      ImageButton share = ViewBindings.findChildViewById(rootView, id);
      if (share == null) {
        break missingId;
      }

      id = R.id.share_board;
      LinearLayout shareBoard = ViewBindings.findChildViewById(rootView, id);
      if (shareBoard == null) {
        break missingId;
      }

      id = R.id.share_circle;
      LinearLayout shareCircle = ViewBindings.findChildViewById(rootView, id);
      if (shareCircle == null) {
        break missingId;
      }

      id = R.id.share_qq;
      LinearLayout shareQq = ViewBindings.findChildViewById(rootView, id);
      if (shareQq == null) {
        break missingId;
      }

      id = R.id.share_qzone;
      LinearLayout shareQzone = ViewBindings.findChildViewById(rootView, id);
      if (shareQzone == null) {
        break missingId;
      }

      id = R.id.share_wx;
      LinearLayout shareWx = ViewBindings.findChildViewById(rootView, id);
      if (shareWx == null) {
        break missingId;
      }

      id = R.id.speedButton;
      TextView speedButton = ViewBindings.findChildViewById(rootView, id);
      if (speedButton == null) {
        break missingId;
      }

      id = R.id.totalTime;
      TextView totalTime = ViewBindings.findChildViewById(rootView, id);
      if (totalTime == null) {
        break missingId;
      }

      // The root is passed twice, once as rootView and once as playerRootLayout, so both fields
      // hold the same object.
      return new CustomPlayerControllerBinding((ConstraintLayout) rootView, backButtonOnPlayer,
          castToTv, castingIcon, castingOverlay, castingText, centerControlLayout,
          centerPlayPauseButton, currentTime, downloadNewBadge, downloadVideo, exoController,
          forward15Button, fullscreenButton, playPauseButton, playerRootLayout, progressBackground,
          progressBuffered, progressContainer, progressPlayed, progressThumb, retrySearchButton,
          rewind15Button, share, shareBoard, shareCircle, shareQq, shareQzone, shareWx,
          speedButton, totalTime);
    }
    // For example, if castToTv is absent, id still holds R.id.castToTv when the break lands here.
    // getResourceName turns it into a name of the form package:id/castToTv, and the views after
    // castToTv are never looked up, so only that first missing id appears in the message.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here rather than returning null keeps the @NonNull promise of bind.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
