/*
 * Wraps the hot-search fragment layout, a lone RecyclerView that is both the root and the one
 * named view, so getRoot and hotSearchRecyclerView return the same object.
 */
package com.draveLio.androidApp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.draveLio.androidApp.R;

public final class FragmentHotSearchBinding implements ViewBinding {
  @NonNull
  private final RecyclerView rootView;

  @NonNull
  public final RecyclerView hotSearchRecyclerView;

  private FragmentHotSearchBinding(@NonNull RecyclerView rootView,
      @NonNull RecyclerView hotSearchRecyclerView) {
    this.rootView = rootView;
    this.hotSearchRecyclerView = hotSearchRecyclerView;
  }

  @Override
  @NonNull
  public RecyclerView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentHotSearchBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, the root's layout attributes are not turned into layout params until the
    // view is added to a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentHotSearchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_hot_search, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentHotSearchBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The named view is the root itself, so it is cast rather than searched for; the cast throws
    // ClassCastException if the root is not a RecyclerView.
    RecyclerView hotSearchRecyclerView = (RecyclerView) rootView;

    return new FragmentHotSearchBinding((RecyclerView) rootView, hotSearchRecyclerView);
  }
}
