/*
 * Wraps the clipboard_access_toast layout, whose root is a single TextView and the binding's only
 * view. inflate inflates that layout, attaches it to parent if asked, and passes it to bind, which
 * null-checks and casts it.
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

/** ClipboardAccessToastBinding：剪贴板访问提示的绑定类 */
public final class ClipboardAccessToastBinding implements ViewBinding {
  @NonNull private final TextView rootView;

  private ClipboardAccessToastBinding(@NonNull TextView rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static ClipboardAccessToastBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ClipboardAccessToastBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToParent true, the addView below requires a non-null parent; otherwise parent
    // only shapes the layout params.
    View root = inflater.inflate(R.layout.clipboard_access_toast, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ClipboardAccessToastBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Any root other than a TextView throws ClassCastException here.
    TextView rootViewTyped = (TextView) rootView;
    return new ClipboardAccessToastBinding(rootViewTyped);
  }
}
