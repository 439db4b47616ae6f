/*
 * Gives typed access to the tabs screen layout: a RelativeLayout root and eleven child views,
 * namely a RecyclerView, two ImageButtons, four TextViews, three LinearLayouts and a FrameLayout.
 * Inflation goes through the three-argument inflate into bind, which resolves every child by id
 * before the private constructor runs, so a built instance never has a null field. The
 * one-argument inflate is the case with no parent and no attachment.
 */
package com.draveLio.androidApp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.draveLio.androidApp.R;

/**
 * ActivityTabsBinding： Tabs 页绑定类
 */
public final class ActivityTabsBinding implements ViewBinding {
  @NonNull private final RelativeLayout rootView;

  @NonNull public final LinearLayout bottomBar;

  @NonNull public final ImageButton btnAddTab;

  @NonNull public final ImageButton btnBack;

  @NonNull public final TextView btnClear;

  @NonNull public final TextView btnIncognito;

  @NonNull public final TextView btnNormal;

  @NonNull public final FrameLayout contentContainer;

  @NonNull public final TextView emptyText;

  @NonNull public final LinearLayout incognitoTips;

  @NonNull public final LinearLayout modeToggleBar;

  @NonNull public final RecyclerView tabsRecyclerView;

  private ActivityTabsBinding(@NonNull RelativeLayout rootView, @NonNull LinearLayout bottomBar,
      @NonNull ImageButton btnAddTab, @NonNull ImageButton btnBack, @NonNull TextView btnClear,
      @NonNull TextView btnIncognito, @NonNull TextView btnNormal,
      @NonNull FrameLayout contentContainer, @NonNull TextView emptyText,
      @NonNull LinearLayout incognitoTips, @NonNull LinearLayout modeToggleBar,
      @NonNull RecyclerView tabsRecyclerView) {
    this.rootView = rootView;
    this.bottomBar = bottomBar;
    this.btnAddTab = btnAddTab;
    this.btnBack = btnBack;
    this.btnClear = btnClear;
    this.btnIncognito = btnIncognito;
    this.btnNormal = btnNormal;
    this.contentContainer = contentContainer;
    this.emptyText = emptyText;
    this.incognitoTips = incognitoTips;
    this.modeToggleBar = modeToggleBar;
    this.tabsRecyclerView = tabsRecyclerView;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityTabsBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as inflating with a null parent, so the returned root carries no layout params derived
    // from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTabsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // When given, parent is used here only to build layout params; the view is attached by
    // addView, which needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_tabs, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityTabsBinding bind(@NonNull View rootView) {
    // id is assigned before each lookup so that, after a break, it still names the view that was
    // not found.
    int id;
    // The labeled block runs the lookups in field order and stops at the first null; only a full
    // pass reaches the return, so the code after the block runs only on failure. For example, if
    // btnClear is missing, bottomBar, btnAddTab and btnBack are found, id is set to R.id.btnClear,
    // and the break skips the remaining seven lookups.
    missingId: {
      id = R.id.bottomBar;
      LinearLayout bottomBar = ViewBindings.findChildViewById(rootView, id);
      if (bottomBar == null) {
        break missingId;
      }

      id = R.id.btnAddTab;
      ImageButton btnAddTab = ViewBindings.findChildViewById(rootView, id);
      if (btnAddTab == null) {
        break missingId;
      }

      id = R.id.btnBack;
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnClear;
      TextView btnClear = ViewBindings.findChildViewById(rootView, id);
      if (btnClear == null) {
        break missingId;
      }

      id = R.id.btnIncognito;
      TextView btnIncognito = ViewBindings.findChildViewById(rootView, id);
      if (btnIncognito == null) {
        break missingId;
      }

      id = R.id.btnNormal;
      TextView btnNormal = ViewBindings.findChildViewById(rootView, id);
      if (btnNormal == null) {
        break missingId;
      }

      id = R.id.contentContainer;
      FrameLayout contentContainer = ViewBindings.findChildViewById(rootView, id);
      if (contentContainer == null) {
        break missingId;
      }

      id = R.id.emptyText;
      TextView emptyText = ViewBindings.findChildViewById(rootView, id);
      if (emptyText == null) {
        break missingId;
      }

      id = R.id.incognitoTips;
      LinearLayout incognitoTips = ViewBindings.findChildViewById(rootView, id);
      if (incognitoTips == null) {
        break missingId;
      }

      id = R.id.modeToggleBar;
      LinearLayout modeToggleBar = ViewBindings.findChildViewById(rootView, id);
      if (modeToggleBar == null) {
        break missingId;
      }

      id = R.id.tabsRecyclerView;
      RecyclerView tabsRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (tabsRecyclerView == null) {
        break missingId;
      }

      // The cast assumes the layout root is a RelativeLayout; a different root type throws
      // ClassCastException here, after every lookup has succeeded.
      return new ActivityTabsBinding((RelativeLayout) rootView, bottomBar, btnAddTab, btnBack,
          btnClear, btnIncognito, btnNormal, contentContainer, emptyText, incognitoTips,
          modeToggleBar, tabsRecyclerView);
    }
    // getResourceName returns the package:type/entry form, so the btnClear case above reports a
    // message ending in id/btnClear.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
