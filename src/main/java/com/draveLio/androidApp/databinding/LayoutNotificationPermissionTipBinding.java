/*
 * Wraps the notification-permission tip layout, which exposes no child views, so the binding holds
 * only its LinearLayout root. inflate expands the resource and bind just checks and casts the
 * root.
 */
package com.draveLio.androidApp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.draveLio.androidApp.R;

public final class LayoutNotificationPermissionTipBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  private LayoutNotificationPermissionTipBinding(@NonNull LinearLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutNotificationPermissionTipBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutNotificationPermissionTipBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // A non-null parent supplies layout params without attaching. The explicit addView below
    // attaches only when asked, and then parent must not be null.
    View root = inflater.inflate(R.layout.layout_notification_permission_tip, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutNotificationPermissionTipBinding bind(@NonNull View rootView) {
    // Rejects a null view at runtime despite the annotation, using the parameter name as the
    // message.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Throws ClassCastException if the layout root is not a LinearLayout.
    return new LayoutNotificationPermissionTipBinding((LinearLayout) rootView);
  }
}
