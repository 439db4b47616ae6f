/*
 * Wraps the share board layout: a FrameLayout root holding a cancel text and four LinearLayout
 * share targets. inflate builds the tree and defers to bind. bind resolves each child by id and
 * fails at once, naming the first one absent.
 */
package com.draveLio.androidApp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.draveLio.androidApp.R;

public final class DialogShareBoardBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView shareCancel;

  @NonNull
  public final LinearLayout shareCircle;

  @NonNull
  public final LinearLayout shareQq;

  @NonNull
  public final LinearLayout shareQzone;

  /**
   * This is the same object as the root: bind fills it with the cast root view rather than a
   * lookup, so this field and getRoot return one view.
   */
  @NonNull
  public final FrameLayout shareRoot;

  @NonNull
  public final LinearLayout shareWx;

  private DialogShareBoardBinding(@NonNull FrameLayout rootView, @NonNull TextView shareCancel,
      @NonNull LinearLayout shareCircle, @NonNull LinearLayout shareQq,
      @NonNull LinearLayout shareQzone, @NonNull FrameLayout shareRoot,
      @NonNull LinearLayout shareWx) {
    this.rootView = rootView;
    this.shareCancel = shareCancel;
    this.shareCircle = shareCircle;
    this.shareQq = shareQq;
    this.shareQzone = shareQzone;
    this.shareRoot = shareRoot;
    this.shareWx = shareWx;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogShareBoardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogShareBoardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is never told to attach; parent, when non-null, only supplies layout params,
    // and addView attaches afterwards. A null parent with attachToParent true throws
    // NullPointerException.
    View root = inflater.inflate(R.layout.dialog_share_board, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogShareBoardBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Lookups run in the order cancel, circle, qq, qzone, wx, and id keeps the last one tried, so
    // the exception names the first missing view. If share_qq is absent, share_qzone and share_wx
    // are never searched.
    missingId: {
      id = R.id.share_cancel;
      TextView shareCancel = ViewBindings.findChildViewById(rootView, id);
      if (shareCancel == null) {
        break missingId;
      }

      id = R.id.share_circle;
      LinearLayout shareCircle = ViewBindings.findChildViewById(rootView, id);
      if (shareCircle == null) {
        break missingId;
      }

      id = R.id.share_qq;
      LinearLayout shareQq = ViewBindings.findChildViewById(rootView, id);
      if (shareQq == null) {
        break missingId;
      }

      id = R.id.share_qzone;
      LinearLayout shareQzone = ViewBindings.findChildViewById(rootView, id);
      if (shareQzone == null) {
        break missingId;
      }

      // The root entry needs no lookup because the view passed in is that view. It is cast rather
      // than searched, and the cast throws ClassCastException if the root is not a FrameLayout.
      FrameLayout shareRoot = (FrameLayout) rootView;

      id = R.id.share_wx;
      LinearLayout shareWx = ViewBindings.findChildViewById(rootView, id);
      if (shareWx == null) {
        break missingId;
      }

      return new DialogShareBoardBinding((FrameLayout) rootView, shareCancel, shareCircle, shareQq,
          shareQzone, shareRoot, shareWx);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
