/*
 * Gives typed access to the watch-history layout: a ConstraintLayout root and eight child views,
 * namely a RecyclerView, two RelativeLayouts, an ImageView, three TextViews and a LinearLayout.
 * Both inflate overloads end in bind, which resolves all eight by id before construction, so no
 * field of a built instance is null. A failed lookup stops the binding and reports the missing id
 * by name.
 */
package com.draveLio.androidApp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.draveLio.androidApp.R;

/**
 * ActivityWatchHistoryBinding： WatchHistory 页绑定类
 */
public final class ActivityWatchHistoryBinding implements ViewBinding {
  @NonNull private final ConstraintLayout rootView;

  @NonNull public final RelativeLayout bottomBar;

  @NonNull public final ImageView btnBack;

  @NonNull public final TextView btnClearOrSelectAll;

  @NonNull public final TextView btnDelete;

  @NonNull public final TextView btnEdit;

  @NonNull public final LinearLayout emptyView;

  @NonNull public final RecyclerView recyclerView;

  @NonNull public final RelativeLayout titleBar;

  private ActivityWatchHistoryBinding(@NonNull ConstraintLayout rootView,
      @NonNull RelativeLayout bottomBar, @NonNull ImageView btnBack,
      @NonNull TextView btnClearOrSelectAll, @NonNull TextView btnDelete,
      @NonNull TextView btnEdit, @NonNull LinearLayout emptyView,
      @NonNull RecyclerView recyclerView, @NonNull RelativeLayout titleBar) {
    this.rootView = rootView;
    this.bottomBar = bottomBar;
    this.btnBack = btnBack;
    this.btnClearOrSelectAll = btnClearOrSelectAll;
    this.btnDelete = btnDelete;
    this.btnEdit = btnEdit;
    this.emptyView = emptyView;
    this.recyclerView = recyclerView;
    this.titleBar = titleBar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityWatchHistoryBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as passing a null parent and false, which leaves the root detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityWatchHistoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent supplies layout params only; addView does the attaching, so attachToParent set to
    // true needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_watch_history, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityWatchHistoryBinding bind(@NonNull View rootView) {
    // Holds the id of the lookup in progress, so after a break it identifies the first view that
    // was not found.
    int id;
    // Lookups run in field order and the first null breaks out, skipping the rest; reaching the
    // return means all eight were found. For instance, a layout lacking emptyView passes the first
    // five checks, leaves id at R.id.emptyView and never looks up recyclerView or titleBar.
    missingId: {
      id = R.id.bottomBar;
      RelativeLayout bottomBar = ViewBindings.findChildViewById(rootView, id);
      if (bottomBar == null) {
        break missingId;
      }

      id = R.id.btnBack;
      ImageView btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnClearOrSelectAll;
      TextView btnClearOrSelectAll = ViewBindings.findChildViewById(rootView, id);
      if (btnClearOrSelectAll == null) {
        break missingId;
      }

      id = R.id.btnDelete;
      TextView btnDelete = ViewBindings.findChildViewById(rootView, id);
      if (btnDelete == null) {
        break missingId;
      }

      id = R.id.btnEdit;
      TextView btnEdit = ViewBindings.findChildViewById(rootView, id);
      if (btnEdit == null) {
        break missingId;
      }

      id = R.id.emptyView;
      LinearLayout emptyView = ViewBindings.findChildViewById(rootView, id);
      if (emptyView == null) {
        break missingId;
      }

      id = R.id.recyclerView;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.titleBar;
      RelativeLayout titleBar = ViewBindings.findChildViewById(rootView, id);
      if (titleBar == null) {
        break missingId;
      }

      // Casting to ConstraintLayout assumes the layout's root type; any other root throws
      // ClassCastException here.
      return new ActivityWatchHistoryBinding((ConstraintLayout) rootView, bottomBar, btnBack,
          btnClearOrSelectAll, btnDelete, btnEdit, emptyView, recyclerView, titleBar);
    }
    // Only reached through a break; the resource name, such as one ending in id/emptyView for the
    // case above, makes the thrown message point at the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
