/*
 * Gives typed access to the splash layout: its root FrameLayout and the child container. Both
 * inflate overloads inflate the layout and hand the root to bind, which looks up the container and
 * casts the root, so every instance holds both views.
 */
package com.draveLio.androidApp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.draveLio.androidApp.R;

/** ActivitySplashBinding： Splash 页绑定类 - 只保留一个 FrameLayout 容器 */
public final class ActivitySplashBinding implements ViewBinding {
  @NonNull private final FrameLayout rootView;

  @NonNull public final FrameLayout splashContainer;

  private ActivitySplashBinding(
      @NonNull FrameLayout rootView, @NonNull FrameLayout splashContainer) {
    this.rootView = rootView;
    this.splashContainer = splashContainer;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySplashBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySplashBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach set to false lets the inflater derive layout params for that
    // parent, and the addView below does the attaching, so parent must be non-null whenever
    // attachToParent is true.
    View root = inflater.inflate(R.layout.activity_splash, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySplashBinding bind(@NonNull View rootView) {
    int id = R.id.splash_container;
    FrameLayout splashContainer = ViewBindings.findChildViewById(rootView, id);
    if (splashContainer == null) {
      // A missing container fails at once, with its resource name in the exception message.
      String resName = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(resName));
    }

    return new ActivitySplashBinding((FrameLayout) rootView, splashContainer);
  }
}
