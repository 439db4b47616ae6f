/*
 * Exposes the three tabs of the layout_bottom_navigation bar (home, profile and window) as fields
 * on a binding whose root is itself a LinearLayout. Each tab is a LinearLayout. Construction goes
 * only through bind, reached directly or via inflate, and bind requires all three tab IDs to be
 * present.
 */
package com.draveLio.androidApp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.draveLio.androidApp.R;

/**
 * 底部导航栏布局
 * 
 * 包含三个导航按钮：首页、个人中心、窗口
 */
public final class LayoutBottomNavigationBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Each tab is typed as a LinearLayout container, so a layout that turns a tab into another view
   * type fails in bind with ClassCastException.
   */
  @NonNull
  public final LinearLayout navHome;

  @NonNull
  public final LinearLayout navProfile;

  @NonNull
  public final LinearLayout navWindow;

  private LayoutBottomNavigationBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout navHome,
      @NonNull LinearLayout navProfile, @NonNull LinearLayout navWindow) {
    this.rootView = rootView;
    this.navHome = navHome;
    this.navProfile = navProfile;
    this.navWindow = navWindow;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutBottomNavigationBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutBottomNavigationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so the parent only supplies layout params. The optional addView
    // places the bar after the parent's existing children.
    View root = inflater.inflate(R.layout.layout_bottom_navigation, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutBottomNavigationBinding bind(@NonNull View rootView) {
    // 查找首页按钮
    int id = R.id.nav_home;
    // The IDs in code are snake_case (nav_home) while the fields are camelCase. The error message
    // uses the resource name, e.g. package:id/nav_home, not the field name.
    LinearLayout navHome = ViewBindings.findChildViewById(rootView, id);
    if (navHome == null) {
      throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
    }

    // 查找个人中心按钮
    id = R.id.nav_profile;
    LinearLayout navProfile = ViewBindings.findChildViewById(rootView, id);
    if (navProfile == null) {
      throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
    }

    // 查找窗口按钮
    id = R.id.nav_window;
    LinearLayout navWindow = ViewBindings.findChildViewById(rootView, id);
    if (navWindow == null) {
      throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
    }

    return new LayoutBottomNavigationBinding((LinearLayout) rootView, navHome, navProfile, navWindow);
  }
}
