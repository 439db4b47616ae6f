/*
 * Binds the layout_cast_floating_button layout, a FrameLayout that stacks a cast icon, a pulse
 * circle view and a cast status text. The inflate overloads produce the root and pass it to bind.
 * bind resolves the three children by ID in that order and throws on the first one absent. The
 * class itself only holds the references.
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
 * 投屏浮动按钮布局
 *
 * 包含投屏图标、脉冲圆圈和投屏状态文本。
 */
public final class LayoutCastFloatingButtonBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView ivCastIcon;

  /**
   * This is declared as a plain View, so any view type under pulse_circle satisfies bind. Callers
   * get no type-specific API through this field.
   */
  @NonNull
  public final View pulseCircle;

  @NonNull
  public final TextView tvCastStatus;

  private LayoutCastFloatingButtonBinding(@NonNull FrameLayout rootView,
      @NonNull ImageView ivCastIcon, @NonNull View pulseCircle, @NonNull TextView tvCastStatus) {
    this.rootView = rootView;
    this.ivCastIcon = ivCastIcon;
    this.pulseCircle = pulseCircle;
    this.tvCastStatus = tvCastStatus;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutCastFloatingButtonBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutCastFloatingButtonBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so the parent only provides layout params. The root is added with
    // addView only when attachToParent is true, and that case needs a non-null parent.
    View root = inflater.inflate(R.layout.layout_cast_floating_button, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutCastFloatingButtonBinding bind(@NonNull View rootView) {
    // 查找投屏图标
    int id = R.id.iv_cast_icon;
    ImageView ivCastIcon = ViewBindings.findChildViewById(rootView, id);
    if (ivCastIcon == null) {
      throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
    }

    // 查找脉冲圆圈
    id = R.id.pulse_circle;
    View pulseCircle = ViewBindings.findChildViewById(rootView, id);
    if (pulseCircle == null) {
      throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
    }

    // 查找投屏状态文本
    id = R.id.tv_cast_status;
    TextView tvCastStatus = ViewBindings.findChildViewById(rootView, id);
    if (tvCastStatus == null) {
      throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
    }

    // The cast of the root to FrameLayout is unchecked and runs after the lookups.
    return new LayoutCastFloatingButtonBinding((FrameLayout) rootView, ivCastIcon, pulseCircle, tvCastStatus);
  }
}
