/*
 * Binds the search-suggestions layout: a LinearLayout root with two ImageViews
 * (clearHistoryButton, refreshButton), two ChipGroups (historyChipGroup, hotSearchChipGroup) and
 * the TextView noHistoryText. inflate expands the resource and passes the view to bind. bind
 * resolves the five children in alphabetical id order and throws NullPointerException naming the
 * first missing id. All fields are final and non-null once built.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.chip.ChipGroup;
import com.draveLio.androidApp.R;

public final class LayoutSearchSuggestionsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView clearHistoryButton;

  @NonNull
  public final ChipGroup historyChipGroup;

  @NonNull
  public final ChipGroup hotSearchChipGroup;

  @NonNull
  public final TextView noHistoryText;

  @NonNull
  public final ImageView refreshButton;

  /**
   * Argument order matches the lookup order in bind; both follow alphabetical id order.
   */
  private LayoutSearchSuggestionsBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView clearHistoryButton, @NonNull ChipGroup historyChipGroup,
      @NonNull ChipGroup hotSearchChipGroup, @NonNull TextView noHistoryText,
      @NonNull ImageView refreshButton) {
    this.rootView = rootView;
    this.clearHistoryButton = clearHistoryButton;
    this.historyChipGroup = historyChipGroup;
    this.hotSearchChipGroup = hotSearchChipGroup;
    this.noHistoryText = noHistoryText;
    this.refreshButton = refreshButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutSearchSuggestionsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutSearchSuggestionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // False keeps inflate returning the layout's own root rather than the parent, which is what
    // bind expects. The parent still provides layout params. A null parent with attachToParent
    // true fails at addView.
    View root = inflater.inflate(R.layout.layout_search_suggestions, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutSearchSuggestionsBinding bind(@NonNull View rootView) {
    // A missing child view breaks out with its id so it can be reported.
    int id;
    missingId: {
      // id is reassigned before every lookup, so on break it still holds the id that failed. For
      // example, if only noHistoryText is missing, the first three lookups pass and the message
      // names noHistoryText.
      id = R.id.clearHistoryButton;
      // The generic lookup is cast to the declared type on assignment, so a view with this id but
      // another class throws ClassCastException instead of the missing-view error.
      ImageView clearHistoryButton = ViewBindings.findChildViewById(rootView, id);
      if (clearHistoryButton == null) {
        break missingId;
      }

      id = R.id.historyChipGroup;
      ChipGroup historyChipGroup = ViewBindings.findChildViewById(rootView, id);
      if (historyChipGroup == null) {
        break missingId;
      }

      id = R.id.hotSearchChipGroup;
      ChipGroup hotSearchChipGroup = ViewBindings.findChildViewById(rootView, id);
      if (hotSearchChipGroup == null) {
        break missingId;
      }

      id = R.id.noHistoryText;
      TextView noHistoryText = ViewBindings.findChildViewById(rootView, id);
      if (noHistoryText == null) {
        break missingId;
      }

      id = R.id.refreshButton;
      ImageView refreshButton = ViewBindings.findChildViewById(rootView, id);
      if (refreshButton == null) {
        break missingId;
      }

      // Casting the root throws ClassCastException if the layout root is not a LinearLayout.
      return new LayoutSearchSuggestionsBinding((LinearLayout) rootView, clearHistoryButton,
          historyChipGroup, hotSearchChipGroup, noHistoryText, refreshButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
