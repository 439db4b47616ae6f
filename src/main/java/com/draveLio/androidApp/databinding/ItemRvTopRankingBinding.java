/*
 * Binds one ranking row of item_rv_top_ranking to typed fields. bind looks up all ten children,
 * and any absent child aborts construction with an error naming it. Both inflate overloads inflate
 * the row detached, optionally add it to the parent, and then pass it to bind. A RecyclerView
 * adapter would normally call inflate(inflater, parent, false) from its view-holder creation and
 * keep the binding in the holder.
 */
package com.draveLio.androidApp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.draveLio.androidApp.R;

/**
 * Binding for item_rv_top_ranking, one row of a ranking list: cover card with rank number, name,
 * labels, description, info line, hot number, the "查看更多" row and the divider. All are required.
 */
public final class ItemRvTopRankingBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final CardView cvPicContent;

  @NonNull
  public final ImageView ivCover;

  @NonNull
  public final LinearLayout llInfos;

  @NonNull
  public final LinearLayout llLabels;

  @NonNull
  public final LinearLayout llMore;

  @NonNull
  public final TextView tvDesc;

  @NonNull
  public final TextView tvHotNum;

  @NonNull
  public final TextView tvName;

  @NonNull
  public final TextView tvRankingNum;

  @NonNull
  public final View viewDivider;

  /**
   * Private: a binding exists only after bind has found every child, so callers can use each field
   * without null checks.
   */
  private ItemRvTopRankingBinding(@NonNull LinearLayout rootView, @NonNull CardView cvPicContent,
      @NonNull ImageView ivCover, @NonNull LinearLayout llInfos, @NonNull LinearLayout llLabels,
      @NonNull LinearLayout llMore, @NonNull TextView tvDesc, @NonNull TextView tvHotNum,
      @NonNull TextView tvName, @NonNull TextView tvRankingNum, @NonNull View viewDivider) {
    this.rootView = rootView;
    this.cvPicContent = cvPicContent;
    this.ivCover = ivCover;
    this.llInfos = llInfos;
    this.llLabels = llLabels;
    this.llMore = llMore;
    this.tvDesc = tvDesc;
    this.tvHotNum = tvHotNum;
    this.tvName = tvName;
    this.tvRankingNum = tvRankingNum;
    this.viewDivider = viewDivider;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemRvTopRankingBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent, the row's own layout_width and layout_height are dropped, because no
    // container exists to build LayoutParams from them.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemRvTopRankingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the return value the row view itself. With true, inflate would return
    // the parent, and bind would search the wrong view.
    View root = inflater.inflate(R.layout.item_rv_top_ranking, parent, false);
    if (attachToParent) {
      // attachToParent true needs a non-null parent. For RecyclerView rows it must stay false,
      // because the RecyclerView adds the view itself.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemRvTopRankingBinding bind(@NonNull View rootView) {
    int id;
    // The first missing view breaks out with its id, which the error message names.
    missingId: {
      // The lookups run in field order, so when several views are absent the error names the
      // earliest one in this sequence, starting with cv_pic_content.
      id = R.id.cv_pic_content;
      CardView cvPicContent = ViewBindings.findChildViewById(rootView, id);
      if (cvPicContent == null) {
        break missingId;
      }

      id = R.id.iv_cover;
      ImageView ivCover = ViewBindings.findChildViewById(rootView, id);
      if (ivCover == null) {
        break missingId;
      }

      id = R.id.ll_infos;
      LinearLayout llInfos = ViewBindings.findChildViewById(rootView, id);
      if (llInfos == null) {
        break missingId;
      }

      id = R.id.ll_labels;
      LinearLayout llLabels = ViewBindings.findChildViewById(rootView, id);
      if (llLabels == null) {
        break missingId;
      }

      id = R.id.ll_more;
      LinearLayout llMore = ViewBindings.findChildViewById(rootView, id);
      if (llMore == null) {
        break missingId;
      }

      id = R.id.tv_desc;
      TextView tvDesc = ViewBindings.findChildViewById(rootView, id);
      if (tvDesc == null) {
        break missingId;
      }

      id = R.id.tv_hot_num;
      TextView tvHotNum = ViewBindings.findChildViewById(rootView, id);
      if (tvHotNum == null) {
        break missingId;
      }

      id = R.id.tv_name;
      TextView tvName = ViewBindings.findChildViewById(rootView, id);
      if (tvName == null) {
        break missingId;
      }

      id = R.id.tv_ranking_num;
      TextView tvRankingNum = ViewBindings.findChildViewById(rootView, id);
      if (tvRankingNum == null) {
        break missingId;
      }

      id = R.id.view_divider;
      // The divider is typed as plain View, so a view of any class carrying this id is accepted.
      View viewDivider = ViewBindings.findChildViewById(rootView, id);
      if (viewDivider == null) {
        break missingId;
      }

      // The cast expects the row layout's root to be a LinearLayout.
      return new ItemRvTopRankingBinding((LinearLayout) rootView, cvPicContent, ivCover, llInfos,
          llLabels, llMore, tvDesc, tvHotNum, tvName, tvRankingNum, viewDivider);
    }
    // id still holds the resource id of the lookup that failed, and it becomes a readable
    // "package:id/name" in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
