/*
 * Binds the layout_error page, a LinearLayout with an error title and two buttons, retry and
 * search. Both inflate overloads route through bind. bind resolves btn_retry, btn_search and
 * error_page_title in that order and throws NullPointerException naming the first missing one, so
 * any returned binding has all three views. The class sets no title text or click listeners.
 */
package com.draveLio.androidApp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.draveLio.androidApp.R;

/**
 * 错误页面布局
 * 
 * 包含：
 * - 错误标题
 * - 重试按钮
 * - 搜索按钮
 */
public final class LayoutErrorBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnRetry;

  @NonNull
  public final Button btnSearch;

  @NonNull
  public final TextView errorPageTitle;

  private LayoutErrorBinding(@NonNull LinearLayout rootView, @NonNull Button btnRetry,
      @NonNull Button btnSearch, @NonNull TextView errorPageTitle) {
    this.rootView = rootView;
    this.btnRetry = btnRetry;
    this.btnSearch = btnSearch;
    this.errorPageTitle = errorPageTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutErrorBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root is inflated without parent layout params and left detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutErrorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so that attaching stays under the caller's flag. A true flag with a
    // null parent fails at addView.
    View root = inflater.inflate(R.layout.layout_error, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutErrorBinding bind(@NonNull View rootView) {
    // 查找重试按钮
    int id = R.id.btn_retry;
    // The search covers the root's descendants, not the root itself. The message for a missing
    // view uses the resource name, e.g. package:id/btn_retry.
    Button btnRetry = ViewBindings.findChildViewById(rootView, id);
    if (btnRetry == null) {
      throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
    }

    // 查找搜索按钮
    id = R.id.btn_search;
    Button btnSearch = ViewBindings.findChildViewById(rootView, id);
    if (btnSearch == null) {
      throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
    }

    // 查找错误标题
    id = R.id.error_page_title;
    TextView errorPageTitle = ViewBindings.findChildViewById(rootView, id);
    if (errorPageTitle == null) {
      throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
    }

    // The root is cast to LinearLayout without a check, after all three lookups succeed.
    return new LayoutErrorBinding((LinearLayout) rootView, btnRetry, btnSearch, errorPageTitle);
  }
}
