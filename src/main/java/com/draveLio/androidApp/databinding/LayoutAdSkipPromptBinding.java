/*
 * Binds the layout_ad_skip_prompt layout, a LinearLayout with a message text and two buttons,
 * continue and skip. inflate inflates without attaching, optionally adds the root to the parent,
 * then calls bind. bind finds the three children by ID and stops with a NullPointerException
 * naming the first missing one. The class sets no text or listeners; callers do that through the
 * public fields.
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
 * 广告跳过提示布局（ViewBinding）
 *
 * 包含提示文本和两个按钮（继续/跳过）。
 */
public final class LayoutAdSkipPromptBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnContinue;

  @NonNull
  public final Button btnSkip;

  @NonNull
  public final TextView tvAdMessage;

  private LayoutAdSkipPromptBinding(@NonNull LinearLayout rootView,
      @NonNull Button btnContinue, @NonNull Button btnSkip,
      @NonNull TextView tvAdMessage) {
    this.rootView = rootView;
    this.btnContinue = btnContinue;
    this.btnSkip = btnSkip;
    this.tvAdMessage = tvAdMessage;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutAdSkipPromptBinding inflate(@NonNull LayoutInflater inflater) {
    // A convenience overload for a detached root: it gives no parent layout params and attaches
    // nothing.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutAdSkipPromptBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.layout_ad_skip_prompt, parent, false);
    // A true flag requires a non-null parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutAdSkipPromptBinding bind(@NonNull View rootView) {
    // 查找继续按钮
    int id = R.id.btnContinue;
    // The view is searched among the root's descendants. A missing btnContinue aborts bind before
    // btnSkip and tvAdMessage are checked.
    Button btnContinue = ViewBindings.findChildViewById(rootView, id);
    if (btnContinue == null) {
      throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
    }

    // 查找跳过广告按钮
    id = R.id.btnSkip;
    Button btnSkip = ViewBindings.findChildViewById(rootView, id);
    if (btnSkip == null) {
      throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
    }

    // 查找提示文本视图
    id = R.id.tvAdMessage;
    TextView tvAdMessage = ViewBindings.findChildViewById(rootView, id);
    if (tvAdMessage == null) {
      throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
    }

    // The cast to LinearLayout happens last, so a wrong root type is reported only once every ID
    // resolves.
    return new LayoutAdSkipPromptBinding((LinearLayout) rootView, btnContinue, btnSkip, tvAdMessage);
  }
}
