/*
 * Binds the dialog_clear_downloads layout, a LinearLayout with a single required checkbox,
 * checkboxDeleteFiles. inflate creates the tree and passes it to bind, which builds the binding
 * only once that checkbox has been found.
 */
package com.draveLio.androidApp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.draveLio.androidApp.R;

public final class DialogClearDownloadsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final CheckBox checkboxDeleteFiles;

  /**
   * The constructor is private, so the only instances are those built by bind with a non-null
   * checkbox.
   */
  private DialogClearDownloadsBinding(@NonNull LinearLayout rootView,
      @NonNull CheckBox checkboxDeleteFiles) {
    this.rootView = rootView;
    this.checkboxDeleteFiles = checkboxDeleteFiles;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogClearDownloadsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogClearDownloadsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, if given, is used only for the root's layout params. Attaching is done
    // separately so root stays the inflated LinearLayout.
    View root = inflater.inflate(R.layout.dialog_clear_downloads, parent, false);
    // When attachToParent is true, parent must be non-null, since addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogClearDownloadsBinding bind(@NonNull View rootView) {
    // When a view is missing, id holds the id that was looked up last.
    int id;
    missingId: {
      // There is only one lookup, so any exception from this method names checkboxDeleteFiles.
      id = R.id.checkboxDeleteFiles;
      CheckBox checkboxDeleteFiles = ViewBindings.findChildViewById(rootView, id);
      if (checkboxDeleteFiles == null) {
        break missingId;
      }

      // A root that is not a LinearLayout fails at this cast with ClassCastException.
      return new DialogClearDownloadsBinding((LinearLayout) rootView, checkboxDeleteFiles);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
