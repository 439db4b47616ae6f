/*
 * Binds the layout_download_notification layout, a LinearLayout with a message text and a view
 * action, both plain TextViews. inflate creates the root and passes it to bind. bind resolves
 * btnView, then messageText, among the root's descendants and throws NullPointerException naming
 * the first missing ID.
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

/**
 * 下载通知弹窗布局
 *
 * 包含消息文本和查看按钮。
 */
public final class LayoutDownloadNotificationBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * The view action is typed as TextView, so any TextView subclass under btnView passes bind.
   */
  @NonNull
  public final TextView btnView;

  @NonNull
  public final TextView messageText;

  private LayoutDownloadNotificationBinding(@NonNull LinearLayout rootView,
      @NonNull TextView btnView, @NonNull TextView messageText) {
    this.rootView = rootView;
    this.btnView = btnView;
    this.messageText = messageText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutDownloadNotificationBinding inflate(@NonNull LayoutInflater inflater) {
    // A detached inflate: the null parent means the root gets no parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutDownloadNotificationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params only. addView runs when attachToParent is true, and it
    // then needs a non-null parent.
    View root = inflater.inflate(R.layout.layout_download_notification, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutDownloadNotificationBinding bind(@NonNull View rootView) {
    // 查找查看按钮
    int id = R.id.btnView;
    TextView btnView = ViewBindings.findChildViewById(rootView, id);
    if (btnView == null) {
      throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
    }

    // 查找消息文本
    id = R.id.messageText;
    TextView messageText = ViewBindings.findChildViewById(rootView, id);
    if (messageText == null) {
      throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
    }

    // The cast of the root to LinearLayout is unchecked, so another root type fails here.
    return new LayoutDownloadNotificationBinding((LinearLayout) rootView, btnView, messageText);
  }
}
