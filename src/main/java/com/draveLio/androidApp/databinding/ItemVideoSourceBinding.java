/*
 * Binds the item_video_source layout, whose root is itself the TextView that shows a source name.
 * bind does no child lookup. It casts the root once and stores that same view in both rootView and
 * sourceText, so getRoot() and sourceText are one object.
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
 * 视频源选择项布局
 * 
 * 根视图即显示源名称的 TextView。
 */
public final class ItemVideoSourceBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  /**
   * This is the same TextView instance as rootView, so setting its text changes the root.
   */
  @NonNull
  public final TextView sourceText;

  private ItemVideoSourceBinding(@NonNull TextView rootView, @NonNull TextView sourceText) {
    this.rootView = rootView;
    this.sourceText = sourceText;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemVideoSourceBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemVideoSourceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_video_source, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemVideoSourceBinding bind(@NonNull View rootView) {
    // The check is explicit because casting null would succeed and produce a binding that holds
    // null in both fields.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new ItemVideoSourceBinding((TextView) rootView, (TextView) rootView);
  }
}
