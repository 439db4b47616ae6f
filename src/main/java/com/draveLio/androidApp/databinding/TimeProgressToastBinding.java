/*
 * Wraps a layout whose root is a single TextView with no children to look up: inflate loads
 * R.layout.time_progress_toast, and bind only checks and casts the root.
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

public final class TimeProgressToastBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  private TimeProgressToastBinding(@NonNull TextView rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static TimeProgressToastBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TimeProgressToastBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The returned view is the TextView itself, since attachToRoot is false.
    View root = inflater.inflate(R.layout.time_progress_toast, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TimeProgressToastBinding bind(@NonNull View rootView) {
    // Null is rejected with a NullPointerException naming rootView before the cast; a root that is
    // not a TextView fails the cast with ClassCastException instead.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new TimeProgressToastBinding((TextView) rootView);
  }
}
