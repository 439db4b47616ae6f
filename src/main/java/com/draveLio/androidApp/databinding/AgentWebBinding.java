/*
 * Wraps the agent_web layout, whose root LinearLayout also serves as the container field. bind
 * does no child lookups: it null-checks the view, casts it, and stores that one object in both
 * rootView and container.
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

/** AgentWebBinding： AgentWeb 页绑定类 - 只保留一个 LinearLayout 容器 */
public final class AgentWebBinding implements ViewBinding {
  @NonNull private final LinearLayout rootView;

  @NonNull public final LinearLayout container;

  private AgentWebBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout container) {
    this.rootView = rootView;
    this.container = container;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AgentWebBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AgentWebBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // parent only supplies layout params here; attachToParent set to true needs a non-null parent
    // for the addView below.
    View root = inflater.inflate(R.layout.agent_web, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AgentWebBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root that is not a LinearLayout throws ClassCastException here; after this, container and
    // rootView refer to the same object.
    LinearLayout container = (LinearLayout) rootView;
    return new AgentWebBinding((LinearLayout) rootView, container);
  }
}
