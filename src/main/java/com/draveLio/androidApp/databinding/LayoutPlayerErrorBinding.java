/*
 * Binds the player-error layout: a LinearLayout root holding one required TextView,
 * playerErrorText. inflate expands the resource and delegates to bind, which looks the text view
 * up by id. If it is absent, bind throws NullPointerException carrying the id's resource name, so
 * a returned binding never has a null field.
 */
package com.draveLio.androidApp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.draveLio.androidApp.R;

public final class LayoutPlayerErrorBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView playerErrorText;

  private LayoutPlayerErrorBinding(@NonNull LinearLayout rootView,
      @NonNull TextView playerErrorText) {
    this.rootView = rootView;
    this.playerErrorText = playerErrorText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutPlayerErrorBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root gets no parent layout params and stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutPlayerErrorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // False keeps the returned view the layout root rather than the parent. attachToParent true
    // with a null parent throws NullPointerException at addView.
    View root = inflater.inflate(R.layout.layout_player_error, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutPlayerErrorBinding bind(@NonNull View rootView) {
    // A missing child view breaks out with its id so it can be reported.
    int id;
    missingId: {
      id = R.id.playerErrorText;
      TextView playerErrorText = ViewBindings.findChildViewById(rootView, id);
      if (playerErrorText == null) {
        break missingId;
      }

      return new LayoutPlayerErrorBinding((LinearLayout) rootView, playerErrorText);
    }
    // getResourceName yields the "package:type/entry" form, ending here in ":id/playerErrorText",
    // which becomes part of the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
