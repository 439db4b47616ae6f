/*
 * Collects typed references to the views of the activity_scan layout, including the CameraX
 * PreviewView. The inflate overloads create the tree and hand its root to bind. bind finds all
 * five required views by id in order, casts the root to FrameLayout and builds the binding through
 * the private constructor. The first id it cannot find ends bind with a NullPointerException
 * naming that id.
 */
package com.draveLio.androidApp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.view.PreviewView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.draveLio.androidApp.R;

public final class ActivityScanBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView backButton;

  @NonNull
  public final ImageView galleryIcon;

  /**
   * This is a CameraX PreviewView. bind only locates it, so showing a camera feed is left to
   * whoever holds the binding.
   */
  @NonNull
  public final PreviewView previewView;

  @NonNull
  public final FrameLayout scanFrame;

  @NonNull
  public final ImageView scanLine;

  private ActivityScanBinding(@NonNull FrameLayout rootView, @NonNull ImageView backButton,
      @NonNull ImageView galleryIcon, @NonNull PreviewView previewView,
      @NonNull FrameLayout scanFrame, @NonNull ImageView scanLine) {
    this.rootView = rootView;
    this.backButton = backButton;
    this.galleryIcon = galleryIcon;
    this.previewView = previewView;
    this.scanFrame = scanFrame;
    this.scanLine = scanLine;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityScanBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityScanBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is false here so LayoutInflater returns the layout root for bind. An attach
    // request is carried out on the next lines and needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_scan, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityScanBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view, which the error below names.
    int id;
    // The labeled block lets each null check break out with id still holding the failed lookup.
    // The return inside the block means the code after it runs only on failure.
    missingId: {
      id = R.id.back_button;
      ImageView backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.gallery_icon;
      ImageView galleryIcon = ViewBindings.findChildViewById(rootView, id);
      if (galleryIcon == null) {
        break missingId;
      }

      id = R.id.preview_view;
      PreviewView previewView = ViewBindings.findChildViewById(rootView, id);
      if (previewView == null) {
        break missingId;
      }

      id = R.id.scan_frame;
      FrameLayout scanFrame = ViewBindings.findChildViewById(rootView, id);
      if (scanFrame == null) {
        break missingId;
      }

      id = R.id.scan_line;
      ImageView scanLine = ViewBindings.findChildViewById(rootView, id);
      if (scanLine == null) {
        break missingId;
      }

      // The FrameLayout cast throws ClassCastException if activity_scan's root is another type.
      // The three ImageView arguments would still compile if swapped, so their order must match
      // the constructor.
      return new ActivityScanBinding((FrameLayout) rootView, backButton, galleryIcon, previewView,
          scanFrame, scanLine);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
