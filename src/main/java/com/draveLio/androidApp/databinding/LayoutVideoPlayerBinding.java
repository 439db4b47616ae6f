/*
 * Holds typed references to the root ConstraintLayout of the video player layout and to eighteen
 * views inside it, among them a media3 PlayerView, two RecyclerViews and several buttons and
 * labels. Both inflate overloads load R.layout.layout_video_player, attach it only on request, and
 * pass it to bind. bind looks up every child by id and only then calls the private constructor. A
 * binding therefore either holds all eighteen views or is never created, and the first id that
 * cannot be found ends bind with a NullPointerException naming that id.
 */
package com.draveLio.androidApp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.draveLio.androidApp.R;

public final class LayoutVideoPlayerBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot; it is the same view passed to bind, cast to
   * ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Each public field holds the descendant that bind found under the R.id of the same name; none
   * is null, because bind throws before construction when any lookup fails.
   */
  @NonNull
  public final LinearLayout contentLayout;

  @NonNull
  public final LinearLayout controlToolbar;

  @NonNull
  public final View divider;

  @NonNull
  public final TextView episodeCount;

  @NonNull
  public final TextView episodeEmptyView;

  @NonNull
  public final RecyclerView episodeGrid;

  @NonNull
  public final LinearLayout favorite;

  @NonNull
  public final ImageButton favoriteBtn;

  @NonNull
  public final ImageButton fullscreenBtn;

  @NonNull
  public final LinearLayout nextEpisode;

  @NonNull
  public final ImageButton nextEpisodeBtn;

  @NonNull
  public final PlayerView playerView;

  @NonNull
  public final LinearLayout prevEpisode;

  @NonNull
  public final ImageButton prevEpisodeBtn;

  @NonNull
  public final RecyclerView sourceContainer;

  @NonNull
  public final LinearLayout toolbarFullscreen;

  @NonNull
  public final FrameLayout videoContainer;

  @NonNull
  public final TextView videoTitle;

  /**
   * Private, so bind is the only way to build one; it stores its arguments as given without
   * checking them.
   */
  private LayoutVideoPlayerBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout contentLayout, @NonNull LinearLayout controlToolbar,
      @NonNull View divider, @NonNull TextView episodeCount, @NonNull TextView episodeEmptyView,
      @NonNull RecyclerView episodeGrid, @NonNull LinearLayout favorite,
      @NonNull ImageButton favoriteBtn, @NonNull ImageButton fullscreenBtn,
      @NonNull LinearLayout nextEpisode, @NonNull ImageButton nextEpisodeBtn,
      @NonNull PlayerView playerView, @NonNull LinearLayout prevEpisode,
      @NonNull ImageButton prevEpisodeBtn, @NonNull RecyclerView sourceContainer,
      @NonNull LinearLayout toolbarFullscreen, @NonNull FrameLayout videoContainer,
      @NonNull TextView videoTitle) {
    this.rootView = rootView;
    this.contentLayout = contentLayout;
    this.controlToolbar = controlToolbar;
    this.divider = divider;
    this.episodeCount = episodeCount;
    this.episodeEmptyView = episodeEmptyView;
    this.episodeGrid = episodeGrid;
    this.favorite = favorite;
    this.favoriteBtn = favoriteBtn;
    this.fullscreenBtn = fullscreenBtn;
    this.nextEpisode = nextEpisode;
    this.nextEpisodeBtn = nextEpisodeBtn;
    this.playerView = playerView;
    this.prevEpisode = prevEpisode;
    this.prevEpisodeBtn = prevEpisodeBtn;
    this.sourceContainer = sourceContainer;
    this.toolbarFullscreen = toolbarFullscreen;
    this.videoContainer = videoContainer;
    this.videoTitle = videoTitle;
  }

  /**
   * Returns the outermost view of the inflated tree, which holds every field view as a descendant.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Shortcut for inflating without a parent, so no container supplies LayoutParams and nothing is
   * attached.
   */
  @NonNull
  public static LayoutVideoPlayerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutVideoPlayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToRoot false, LayoutInflater returns the layout's own root rather than parent,
    // while a non-null parent still supplies LayoutParams for it.
    View root = inflater.inflate(R.layout.layout_video_player, parent, false);
    // Adding the view by hand afterwards gives the same tree as attachToRoot true; a true flag
    // needs a non-null parent, since addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Resolves the eighteen children in a fixed order, each through ViewBindings.findChildViewById
   * on rootView. id is set before every lookup, so when one returns null the break leaves the
   * block with id still naming that view; only the first missing view is reported.
   */
  @NonNull
  public static LayoutVideoPlayerBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id kept for the error message.
    int id;
    missingId: {
      id = R.id.contentLayout;
      LinearLayout contentLayout = ViewBindings.findChildViewById(rootView, id);
      if (contentLayout == null) {
        break missingId;
      }

      id = R.id.controlToolbar;
      LinearLayout controlToolbar = ViewBindings.findChildViewById(rootView, id);
      if (controlToolbar == null) {
        break missingId;
      }

      id = R.id.divider;
      View divider = ViewBindings.findChildViewById(rootView, id);
      if (divider == null) {
        break missingId;
      }

      id = R.id.episodeCount;
      TextView episodeCount = ViewBindings.findChildViewById(rootView, id);
      if (episodeCount == null) {
        break missingId;
      }

      id = R.id.episodeEmptyView;
      TextView episodeEmptyView = ViewBindings.findChildViewById(rootView, id);
      if (episodeEmptyView == null) {
        break missingId;
      }

      id = R.id.episodeGrid;
      RecyclerView episodeGrid = ViewBindings.findChildViewById(rootView, id);
      if (episodeGrid == null) {
        break missingId;
      }

      id = R.id.favorite;
      LinearLayout favorite = ViewBindings.findChildViewById(rootView, id);
      if (favorite == null) {
        break missingId;
      }

      id = R.id.favoriteBtn;
      ImageButton favoriteBtn = ViewBindings.findChildViewById(rootView, id);
      if (favoriteBtn == null) {
        break missingId;
      }

      id = R.id.fullscreenBtn;
      ImageButton fullscreenBtn = ViewBindings.findChildViewById(rootView, id);
      if (fullscreenBtn == null) {
        break missingId;
      }

      id = R.id.nextEpisode;
      LinearLayout nextEpisode = ViewBindings.findChildViewById(rootView, id);
      if (nextEpisode == null) {
        break missingId;
      }

      id = R.id.nextEpisodeBtn;
      ImageButton nextEpisodeBtn = ViewBindings.findChildViewById(rootView, id);
      if (nextEpisodeBtn == null) {
        break missingId;
      }

      id = R.id.playerView;
      PlayerView playerView = ViewBindings.findChildViewById(rootView, id);
      if (playerView == null) {
        break missingId;
      }

      id = R.id.prevEpisode;
      LinearLayout prevEpisode = ViewBindings.findChildViewById(rootView, id);
      if (prevEpisode == null) {
        break missingId;
      }

      id = R.id.prevEpisodeBtn;
      ImageButton prevEpisodeBtn = ViewBindings.findChildViewById(rootView, id);
      if (prevEpisodeBtn == null) {
        break missingId;
      }

      id = R.id.sourceContainer;
      RecyclerView sourceContainer = ViewBindings.findChildViewById(rootView, id);
      if (sourceContainer == null) {
        break missingId;
      }

      id = R.id.toolbarFullscreen;
      LinearLayout toolbarFullscreen = ViewBindings.findChildViewById(rootView, id);
      if (toolbarFullscreen == null) {
        break missingId;
      }

      id = R.id.videoContainer;
      FrameLayout videoContainer = ViewBindings.findChildViewById(rootView, id);
      if (videoContainer == null) {
        break missingId;
      }

      id = R.id.videoTitle;
      TextView videoTitle = ViewBindings.findChildViewById(rootView, id);
      if (videoTitle == null) {
        break missingId;
      }

      // Reached only when all eighteen lookups succeeded; the cast throws ClassCastException if
      // rootView is not a ConstraintLayout.
      return new LayoutVideoPlayerBinding((ConstraintLayout) rootView, contentLayout,
          controlToolbar, divider, episodeCount, episodeEmptyView, episodeGrid, favorite,
          favoriteBtn, fullscreenBtn, nextEpisode, nextEpisodeBtn, playerView, prevEpisode,
          prevEpisodeBtn, sourceContainer, toolbarFullscreen, videoContainer, videoTitle);
    }
    // Turns the numeric id left from the failed lookup into its full resource name, in the
    // package:type/entry form, so the exception says which view the layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
