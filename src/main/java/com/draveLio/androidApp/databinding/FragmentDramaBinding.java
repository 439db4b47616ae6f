/*
 * Wraps the drama fragment layout, whose root is itself the RecyclerView, so the binding's one
 * named view and its root are the same object.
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

public final class FragmentDramaBinding implements ViewBinding {
  @NonNull
  private final RecyclerView rootView;

  @NonNull
  public final RecyclerView dramaRecyclerView;

  private FragmentDramaBinding(@NonNull RecyclerView rootView,
      @NonNull RecyclerView dramaRecyclerView) {
    this.rootView = rootView;
    this.dramaRecyclerView = dramaRecyclerView;
  }

  @Override
  @NonNull
  public RecyclerView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentDramaBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentDramaBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches; parent only supplies layout params. addView attaches when asked
    // and throws NullPointerException if parent is null.
    View root = inflater.inflate(R.layout.fragment_drama, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentDramaBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // There is no child search because the root carries the id, so it is cast and stored twice. A
    // root that is not a RecyclerView throws ClassCastException here.
    RecyclerView dramaRecyclerView = (RecyclerView) rootView;

    return new FragmentDramaBinding((RecyclerView) rootView, dramaRecyclerView);
  }
}
