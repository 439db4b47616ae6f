/*
 * Wraps the top-ranking fragment layout: a FrameLayout root with a no-data container and two
 * RecyclerViews, one for tags and one for content. inflate builds the tree and hands it to bind.
 * bind finds all three children by id before building the binding.
 */
package com.draveLio.androidApp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.draveLio.androidApp.R;

public final class FragmentTopRankingBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * Unlike the root field, this view is found by a lookup below the root in bind.
   */
  @NonNull
  public final FrameLayout flNoData;

  @NonNull
  public final RecyclerView rvContent;

  @NonNull
  public final RecyclerView rvTags;

  private FragmentTopRankingBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout flNoData,
      @NonNull RecyclerView rvContent, @NonNull RecyclerView rvTags) {
    this.rootView = rootView;
    this.flNoData = flNoData;
    this.rvContent = rvContent;
    this.rvTags = rvTags;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentTopRankingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentTopRankingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent supplies layout params only. Attaching, if asked, is done by addView, which throws
    // NullPointerException on a null parent.
    View root = inflater.inflate(R.layout.fragment_top_ranking, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentTopRankingBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Views are searched in the order no-data, content, tags, and id holds the one being tried. A
    // layout lacking rv_content therefore produces an exception naming it, and rv_tags is never
    // searched.
    missingId: {
      id = R.id.fl_no_data;
      FrameLayout flNoData = ViewBindings.findChildViewById(rootView, id);
      if (flNoData == null) {
        break missingId;
      }

      id = R.id.rv_content;
      RecyclerView rvContent = ViewBindings.findChildViewById(rootView, id);
      if (rvContent == null) {
        break missingId;
      }

      id = R.id.rv_tags;
      RecyclerView rvTags = ViewBindings.findChildViewById(rootView, id);
      if (rvTags == null) {
        break missingId;
      }

      // The root must be a FrameLayout or this cast throws ClassCastException.
      return new FragmentTopRankingBinding((FrameLayout) rootView, flNoData, rvContent, rvTags);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
