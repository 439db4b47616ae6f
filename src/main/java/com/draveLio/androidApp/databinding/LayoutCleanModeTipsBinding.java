/*
 * Binds the layout_clean_mode_tips overlay, a FrameLayout holding two buttons, btn_known and
 * btn_open_now. inflate produces the root and calls bind. bind finds both buttons by ID, btn_known
 * first, and throws NullPointerException on the first one missing. The class attaches no
 * listeners.
 */
package com.draveLio.androidApp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.draveLio.androidApp.R;

/**
 * 清爽模式引导浮层布局
 *
 * 包含"知道了"按钮和"立即开启"按钮。
 */
public final class LayoutCleanModeTipsBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button btnKnown;

  @NonNull
  public final Button btnOpenNow;

  private LayoutCleanModeTipsBinding(@NonNull FrameLayout rootView,
      @NonNull Button btnKnown, @NonNull Button btnOpenNow) {
    this.rootView = rootView;
    this.btnKnown = btnKnown;
    this.btnOpenNow = btnOpenNow;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutCleanModeTipsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutCleanModeTipsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false, so the parent only supplies layout params. The optional addView
    // appends the overlay as the parent's last child; in a FrameLayout parent that draws it above
    // the earlier children.
    View root = inflater.inflate(R.layout.layout_clean_mode_tips, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutCleanModeTipsBinding bind(@NonNull View rootView) {
    // 查找"知道了"按钮
    int id = R.id.btn_known;
    Button btnKnown = ViewBindings.findChildViewById(rootView, id);
    if (btnKnown == null) {
      throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
    }

    // 查找"立即开启"按钮
    id = R.id.btn_open_now;
    // This lookup is reached only if btn_known was found. A missing btn_open_now yields
    // package:id/btn_open_now in the message.
    Button btnOpenNow = ViewBindings.findChildViewById(rootView, id);
    if (btnOpenNow == null) {
      throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
    }

    return new LayoutCleanModeTipsBinding((FrameLayout) rootView, btnKnown, btnOpenNow);
  }
}
