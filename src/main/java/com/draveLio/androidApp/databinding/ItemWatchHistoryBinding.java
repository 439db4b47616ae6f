/*
 * Holds typed references to the views of the item_watch_history layout: a CardView with a cover
 * image, a title, progress text, a local badge and a delete icon. Both inflate overloads delegate
 * to bind. bind resolves the five children by ID in a fixed order and throws on the first one
 * missing. The constructor is private, so every instance comes from bind with all five fields
 * filled.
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

import com.google.android.material.imageview.ShapeableImageView;
import com.draveLio.androidApp.R;

/**
 * 观看历史项布局
 * 
 * 包含：
 * - ShapeableImageView：封面图片
 * - TextView：标题文本
 * - TextView：观看进度文本
 * - ImageView：删除按钮图标
 * - TextView：本地 badge 标签
 */
public final class ItemWatchHistoryBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final ImageView ProfiledeleteButton;

  /**
   * The field is typed as ShapeableImageView, so bind fails with ClassCastException at the
   * assignment if the layout puts a plain ImageView under this ID.
   */
  @NonNull
  public final ShapeableImageView imageView;

  @NonNull
  public final TextView localBadge;

  @NonNull
  public final TextView progressView;

  @NonNull
  public final TextView titleView;

  private ItemWatchHistoryBinding(@NonNull CardView rootView,
      @NonNull ImageView ProfiledeleteButton, @NonNull ShapeableImageView imageView,
      @NonNull TextView localBadge, @NonNull TextView progressView,
      @NonNull TextView titleView) {
    this.rootView = rootView;
    this.ProfiledeleteButton = ProfiledeleteButton;
    this.imageView = imageView;
    this.localBadge = localBadge;
    this.progressView = progressView;
    this.titleView = titleView;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemWatchHistoryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemWatchHistoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only for layout params. Attaching happens through addView when
    // attachToParent is true, which needs a non-null parent.
    View root = inflater.inflate(R.layout.item_watch_history, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemWatchHistoryBinding bind(@NonNull View rootView) {
    // 查找删除按钮
    int id = R.id.ProfiledeleteButton;
    // Lookups run in declaration order. When several IDs are missing, the message names only the
    // first, e.g. package:id/ProfiledeleteButton.
    ImageView ProfiledeleteButton = ViewBindings.findChildViewById(rootView, id);
    if (ProfiledeleteButton == null) {
      throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
    }

    // 查找图片视图
    id = R.id.imageView;
    ShapeableImageView imageView = ViewBindings.findChildViewById(rootView, id);
    if (imageView == null) {
      throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
    }

    // 查找本地 badge
    id = R.id.localBadge;
    TextView localBadge = ViewBindings.findChildViewById(rootView, id);
    if (localBadge == null) {
      throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
    }

    // 查找进度文本
    id = R.id.progressView;
    TextView progressView = ViewBindings.findChildViewById(rootView, id);
    if (progressView == null) {
      throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
    }

    // 查找标题文本
    id = R.id.titleView;
    TextView titleView = ViewBindings.findChildViewById(rootView, id);
    if (titleView == null) {
      throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
    }

    // The root is cast to CardView without a check. A different root type in the layout fails
    // here, and only after all five lookups have succeeded.
    return new ItemWatchHistoryBinding((CardView) rootView, ProfiledeleteButton, imageView, localBadge, progressView,
        titleView);
  }
}
