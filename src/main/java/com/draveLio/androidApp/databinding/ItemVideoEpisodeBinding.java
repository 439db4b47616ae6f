/*
 * Wraps the item_video_episode layout, a FrameLayout holding an episode label and a
 * playing-indicator image, in one object with typed fields. Each inflate overload inflates the
 * layout and hands the root to bind. bind looks up both children by ID and throws if either is
 * absent. The constructor is private, so a returned binding always has both fields set.
 */
package com.draveLio.androidApp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.draveLio.androidApp.R;

/**
 * 剧集选择项布局（带播放指示器）
 * 
 * 包含：
 * - 文本视图：剧集名称或编号
 * - ImageView：播放中指示图
 */
public final class ItemVideoEpisodeBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView episodeText;

  @NonNull
  public final ImageView icPlayingGif;

  private ItemVideoEpisodeBinding(@NonNull FrameLayout rootView, @NonNull TextView episodeText,
      @NonNull ImageView icPlayingGif) {
    this.rootView = rootView;
    this.episodeText = episodeText;
    this.icPlayingGif = icPlayingGif;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemVideoEpisodeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemVideoEpisodeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params, because attachToRoot is false here. The view is
    // added to the parent only when attachToParent is true, and that case needs a non-null parent
    // or addView fails.
    View root = inflater.inflate(R.layout.item_video_episode, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemVideoEpisodeBinding bind(@NonNull View rootView) {
    // 查找文本视图
    int id = R.id.episodeText;
    // ViewBindings searches the root's descendants. If the label is missing, the message carries
    // the full resource name, of the form package:id/episodeText, and the indicator is never
    // looked up.
    TextView episodeText = ViewBindings.findChildViewById(rootView, id);
    if (episodeText == null) {
      throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
    }

    // 查找播放指示器 ImageView
    id = R.id.ic_playing_gif;
    ImageView icPlayingGif = ViewBindings.findChildViewById(rootView, id);
    if (icPlayingGif == null) {
      throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
    }

    return new ItemVideoEpisodeBinding((FrameLayout) rootView, episodeText, icPlayingGif);
  }
}
