/*
 * Keeps direct references to the views of the activity_hot_search layout, so callers never look
 * them up again. Both inflate overloads end in bind. bind finds each required child by id in a
 * fixed order and builds the binding only when every child is found. Otherwise it throws, naming
 * the first id it could not find. getRoot returns the LinearLayout at the top of the layout.
 */
package com.draveLio.androidApp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.draveLio.androidApp.R;

/**
 * Binding for activity_hot_search: the title bar icons, the ranking tabs, their pager and the
 * loading text over the pager. All six are required.
 */
public final class ActivityHotSearchBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView ivBack;

  @NonNull
  public final ImageView ivSearch;

  @NonNull
  public final ImageView ivShare;

  @NonNull
  public final TextView loadingTextOfViewPager;

  @NonNull
  public final ViewPager2 viewPager;

  @NonNull
  public final TabLayout viewTab;

  /**
   * Private, so instances come only from bind after every view has been found, and no field is
   * ever null.
   */
  private ActivityHotSearchBinding(@NonNull LinearLayout rootView, @NonNull ImageView ivBack,
      @NonNull ImageView ivSearch, @NonNull ImageView ivShare,
      @NonNull TextView loadingTextOfViewPager, @NonNull ViewPager2 viewPager,
      @NonNull TabLayout viewTab) {
    this.rootView = rootView;
    this.ivBack = ivBack;
    this.ivSearch = ivSearch;
    this.ivShare = ivShare;
    this.loadingTextOfViewPager = loadingTextOfViewPager;
    this.viewPager = viewPager;
    this.viewTab = viewTab;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityHotSearchBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's XML layout attributes are not resolved against any container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityHotSearchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach set to false returns the inflated root itself, not the parent, while
    // still using the parent to build its LayoutParams. The root is then added by hand.
    View root = inflater.inflate(R.layout.activity_hot_search, parent, false);
    if (attachToParent) {
      // attachToParent true requires a non-null parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityHotSearchBinding bind(@NonNull View rootView) {
    int id;
    // The first missing view breaks out with its id, which the error message names.
    missingId: {
      id = R.id.iv_back;
      ImageView ivBack = ViewBindings.findChildViewById(rootView, id);
      if (ivBack == null) {
        break missingId;
      }

      id = R.id.iv_search;
      ImageView ivSearch = ViewBindings.findChildViewById(rootView, id);
      if (ivSearch == null) {
        break missingId;
      }

      id = R.id.iv_share;
      ImageView ivShare = ViewBindings.findChildViewById(rootView, id);
      if (ivShare == null) {
        break missingId;
      }

      id = R.id.loadingTextOfViewPager;
      TextView loadingTextOfViewPager = ViewBindings.findChildViewById(rootView, id);
      if (loadingTextOfViewPager == null) {
        break missingId;
      }

      id = R.id.viewPager;
      ViewPager2 viewPager = ViewBindings.findChildViewById(rootView, id);
      if (viewPager == null) {
        break missingId;
      }

      id = R.id.viewTab;
      TabLayout viewTab = ViewBindings.findChildViewById(rootView, id);
      if (viewTab == null) {
        break missingId;
      }

      // The cast expects the layout's root element to be a LinearLayout, and any other root throws
      // ClassCastException.
      return new ActivityHotSearchBinding((LinearLayout) rootView, ivBack, ivSearch, ivShare,
          loadingTextOfViewPager, viewPager, viewTab);
    }
    // Reached only through a break, when id holds the resource of the first view not found.
    // getResourceName turns it into the "package:id/name" form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
