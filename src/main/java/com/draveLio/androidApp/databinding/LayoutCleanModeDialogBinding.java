/*
 * Binds the layout_clean_mode_dialog layout: a ConstraintLayout with a title, a description, a
 * continue action, a visit-original action and a default-enable checkbox. inflate produces the
 * root and delegates to bind. bind resolves the five children by ID in a fixed order and throws
 * NullPointerException naming the first one missing. The class reads no state and sets no
 * listeners.
 */
package com.draveLio.androidApp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.draveLio.androidApp.R;

/**
 * 清爽模式提示对话框布局
 *
 * 包含标题、描述、继续按钮、访问原网页按钮，
 * 以及允许用户选择默认启用清爽模式的复选框。
 */
public final class LayoutCleanModeDialogBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * The field is typed as TextView, so the layout may place any TextView subclass under
   * btnContinue, a Button included.
   */
  @NonNull
  public final TextView btnContinue;

  /**
   * A view of any type other than CheckBox under cbDefaultEnable makes bind fail with
   * ClassCastException.
   */
  @NonNull
  public final CheckBox cbDefaultEnable;

  @NonNull
  public final TextView tvDescription;

  @NonNull
  public final TextView tvTitle;

  /**
   * This is also typed as TextView rather than Button, like btnContinue.
   */
  @NonNull
  public final TextView tvVisitOriginal;

  private LayoutCleanModeDialogBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView btnContinue, @NonNull CheckBox cbDefaultEnable,
      @NonNull TextView tvDescription, @NonNull TextView tvTitle,
      @NonNull TextView tvVisitOriginal) {
    this.rootView = rootView;
    this.btnContinue = btnContinue;
    this.cbDefaultEnable = cbDefaultEnable;
    this.tvDescription = tvDescription;
    this.tvTitle = tvTitle;
    this.tvVisitOriginal = tvVisitOriginal;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutCleanModeDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutCleanModeDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here. Attaching is done by the addView below, and
    // only when requested.
    View root = inflater.inflate(R.layout.layout_clean_mode_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutCleanModeDialogBinding bind(@NonNull View rootView) {
    // 查找继续按钮
    int id = R.id.btnContinue;
    // The lookups run alphabetically by ID: btnContinue, cbDefaultEnable, tvDescription, tvTitle,
    // tvVisitOriginal. The first missing ID decides the error message, e.g.
    // package:id/btnContinue.
    TextView btnContinue = ViewBindings.findChildViewById(rootView, id);
    if (btnContinue == null) {
      throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
    }

    // 查找默认启用复选框
    id = R.id.cbDefaultEnable;
    CheckBox cbDefaultEnable = ViewBindings.findChildViewById(rootView, id);
    if (cbDefaultEnable == null) {
      throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
    }

    // 查找描述文本
    id = R.id.tvDescription;
    TextView tvDescription = ViewBindings.findChildViewById(rootView, id);
    if (tvDescription == null) {
      throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
    }

    // 查找标题文本
    id = R.id.tvTitle;
    TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
    if (tvTitle == null) {
      throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
    }

    // 查找访问原网页按钮
    id = R.id.tvVisitOriginal;
    TextView tvVisitOriginal = ViewBindings.findChildViewById(rootView, id);
    if (tvVisitOriginal == null) {
      throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
    }

    // The root is cast without a check. A layout whose root is not a ConstraintLayout fails here,
    // after all five children were found.
    return new LayoutCleanModeDialogBinding((ConstraintLayout) rootView, btnContinue, cbDefaultEnable, tvDescription,
        tvTitle, tvVisitOriginal);
  }
}
