/*
 * Gives typed access to the two buttons of the activity_reward_video layout. inflate builds the
 * tree from R.layout.activity_reward_video, and bind looks up both buttons by id before calling
 * the private constructor. bind throws a NullPointerException naming the first id it cannot find.
 */
package com.draveLio.androidApp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.draveLio.androidApp.R;

public final class ActivityRewardVideoBinding implements ViewBinding {
  /**
   * bind casts the root to LinearLayout, so the layout's top element must be one.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnArvBack;

  @NonNull
  public final Button btnRewardLoadVertical;

  private ActivityRewardVideoBinding(@NonNull LinearLayout rootView, @NonNull Button btnArvBack,
      @NonNull Button btnRewardLoadVertical) {
    this.rootView = rootView;
    this.btnArvBack = btnArvBack;
    this.btnRewardLoadVertical = btnRewardLoadVertical;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityRewardVideoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityRewardVideoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated detached so the layout root, not the parent, comes back. Attaching
    // then happens by hand, which needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_reward_video, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityRewardVideoBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view, which the error below names.
    int id;
    // If btn_arv_back is absent, btn_reward_load_vertical is never checked and the error names
    // only the first.
    missingId: {
      id = R.id.btn_arv_back;
      Button btnArvBack = ViewBindings.findChildViewById(rootView, id);
      if (btnArvBack == null) {
        break missingId;
      }

      id = R.id.btn_reward_load_vertical;
      Button btnRewardLoadVertical = ViewBindings.findChildViewById(rootView, id);
      if (btnRewardLoadVertical == null) {
        break missingId;
      }

      return new ActivityRewardVideoBinding((LinearLayout) rootView, btnArvBack,
          btnRewardLoadVertical);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
