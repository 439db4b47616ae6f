/*
 * Gives typed access to the item_top_ranking_tag layout, whose root is one TextView that is the
 * whole tag. Both inflate overloads lead to bind, which only casts the root, so callers reach the
 * tag text through getRoot().
 */
package com.draveLio.androidApp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.draveLio.androidApp.R;

/**
 * 顶部排行标签项布局
 *
 * 根视图即标签文本视图。
 */
public final class ItemTopRankingTagBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  private ItemTopRankingTagBinding(@NonNull TextView rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemTopRankingTagBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemTopRankingTagBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_top_ranking_tag, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemTopRankingTagBinding bind(@NonNull View rootView) {
    // The check is explicit because the cast below would let null through and build a binding
    // whose root is null. A root that is not a TextView fails the cast instead, with
    // ClassCastException.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new ItemTopRankingTagBinding((TextView) rootView);
  }
}
