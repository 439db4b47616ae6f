/*
 * Holds typed references to the views of the activity_main layout so callers reach them without
 * their own lookups. Both inflate overloads build the tree from R.layout.activity_main and pass
 * its root to bind. bind finds twenty-four required views by id, wraps the bottomNavigation
 * include in a LayoutBottomNavigationBinding, and hands everything to the private constructor.
 * Every field is final and assigned once there, so a binding always mirrors the tree it was built
 * from. If any required view is absent, bind stops at the first one and throws instead of
 * returning a partial binding.
 */
package com.draveLio.androidApp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.draveLio.androidApp.R;

/**
 * Implementing ViewBinding lets generic code reach the root through getRoot, while the public
 * fields give already-cast access to each named child.
 */
public final class ActivityMainBinding implements ViewBinding {
  /**
   * The inflated root is private and exposed only through getRoot. bind casts it to FrameLayout,
   * so the top element of activity_main must be one.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView backButton;

  /**
   * This is a nested binding rather than a view. Its root is the view found under
   * R.id.bottomNavigation, and its own fields reach the children of that included layout.
   */
  @NonNull
  public final LayoutBottomNavigationBinding bottomNavigation;

  @NonNull
  public final ImageView clipboardActionIcon;

  @NonNull
  public final ImageView clipboardIcon;

  @NonNull
  public final LinearLayout clipboardUrlLayout;

  @NonNull
  public final TextView clipboardUrlText;

  @NonNull
  public final TextView comHint;

  @NonNull
  public final FrameLayout contentArea;

  @NonNull
  public final ImageView expandedScanIcon;

  @NonNull
  public final EditText expandedSearchInput;

  @NonNull
  public final LinearLayout expandedSearchLayout;

  @NonNull
  public final TextView httpsHint;

  @NonNull
  public final TextView inputIncognitoButton;

  @NonNull
  public final TextView loadingTextOfViewPager;

  @NonNull
  public final TabLayout mainPageTab;

  @NonNull
  public final ImageView mainSearchMore;

  @NonNull
  public final ImageView normalScanIcon;

  @NonNull
  public final CardView normalSearchLayout;

  @NonNull
  public final TextView searchButton;

  @NonNull
  public final EditText searchInput;

  @NonNull
  public final TextView selectedType;

  @NonNull
  public final LinearLayout typeSelector;

  @NonNull
  public final ViewPager2 viewPager;

  @NonNull
  public final TextView wwwHint;

  /**
   * The constructor is private, so instances come only from bind, after each argument has passed
   * its null check. It stores the references and does no lookups itself.
   */
  private ActivityMainBinding(@NonNull FrameLayout rootView, @NonNull ImageView backButton,
      @NonNull LayoutBottomNavigationBinding bottomNavigation,
      @NonNull ImageView clipboardActionIcon, @NonNull ImageView clipboardIcon,
      @NonNull LinearLayout clipboardUrlLayout, @NonNull TextView clipboardUrlText,
      @NonNull TextView comHint, @NonNull FrameLayout contentArea,
      @NonNull ImageView expandedScanIcon, @NonNull EditText expandedSearchInput,
      @NonNull LinearLayout expandedSearchLayout, @NonNull TextView httpsHint,
      @NonNull TextView inputIncognitoButton, @NonNull TextView loadingTextOfViewPager,
      @NonNull TabLayout mainPageTab, @NonNull ImageView mainSearchMore,
      @NonNull ImageView normalScanIcon, @NonNull CardView normalSearchLayout,
      @NonNull TextView searchButton, @NonNull EditText searchInput, @NonNull TextView selectedType,
      @NonNull LinearLayout typeSelector, @NonNull ViewPager2 viewPager, @NonNull TextView wwwHint) {
    this.rootView = rootView;
    this.backButton = backButton;
    this.bottomNavigation = bottomNavigation;
    this.clipboardActionIcon = clipboardActionIcon;
    this.clipboardIcon = clipboardIcon;
    this.clipboardUrlLayout = clipboardUrlLayout;
    this.clipboardUrlText = clipboardUrlText;
    this.comHint = comHint;
    this.contentArea = contentArea;
    this.expandedScanIcon = expandedScanIcon;
    this.expandedSearchInput = expandedSearchInput;
    this.expandedSearchLayout = expandedSearchLayout;
    this.httpsHint = httpsHint;
    this.inputIncognitoButton = inputIncognitoButton;
    this.loadingTextOfViewPager = loadingTextOfViewPager;
    this.mainPageTab = mainPageTab;
    this.mainSearchMore = mainSearchMore;
    this.normalScanIcon = normalScanIcon;
    this.normalSearchLayout = normalSearchLayout;
    this.searchButton = searchButton;
    this.searchInput = searchInput;
    this.selectedType = selectedType;
    this.typeSelector = typeSelector;
    this.viewPager = viewPager;
    this.wwwHint = wwwHint;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // This always inflates with attachToParent false. LayoutInflater then returns the layout root
    // itself, laid out with params from parent when one is given. Passing true would return the
    // parent instead, and bind would search the wrong view.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    // Attaching is done here by hand instead. A caller passing true must also pass a non-null
    // parent, since it is used directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * bind either returns a complete binding or throws; it never returns null. It accepts any tree
   * carrying these ids, provided the root is a FrameLayout and each view has the declared type.
   */
  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view, which the error below names.
    int id;
    // Each failed lookup jumps out of this labeled block while id still holds the failing id. The
    // success path returns from inside the block, so the code after it runs only on failure.
    missingId: {
      id = R.id.back_button;
      // findChildViewById returns null instead of throwing when nothing under rootView carries the
      // id. A view of another type would fail on the implicit cast to the declared type.
      ImageView backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.bottomNavigation;
      // The include is found as a plain View first, so its absence is reported like any other
      // missing id. Only after that does LayoutBottomNavigationBinding.bind resolve the children
      // inside it.
      View bottomNavigation = ViewBindings.findChildViewById(rootView, id);
      if (bottomNavigation == null) {
        break missingId;
      }
      LayoutBottomNavigationBinding binding_bottomNavigation = LayoutBottomNavigationBinding.bind(bottomNavigation);

      // Checks run in this fixed order, so the first gap wins. If clipboardIcon and wwwHint were
      // both missing, the break happens at clipboardIcon and the message names only that id.
      // wwwHint surfaces only after the first view is restored.
      id = R.id.clipboardActionIcon;
      ImageView clipboardActionIcon = ViewBindings.findChildViewById(rootView, id);
      if (clipboardActionIcon == null) {
        break missingId;
      }

      id = R.id.clipboardIcon;
      ImageView clipboardIcon = ViewBindings.findChildViewById(rootView, id);
      if (clipboardIcon == null) {
        break missingId;
      }

      id = R.id.clipboardUrlLayout;
      LinearLayout clipboardUrlLayout = ViewBindings.findChildViewById(rootView, id);
      if (clipboardUrlLayout == null) {
        break missingId;
      }

      id = R.id.clipboardUrlText;
      TextView clipboardUrlText = ViewBindings.findChildViewById(rootView, id);
      if (clipboardUrlText == null) {
        break missingId;
      }

      id = R.id.comHint;
      TextView comHint = ViewBindings.findChildViewById(rootView, id);
      if (comHint == null) {
        break missingId;
      }

      id = R.id.content_area;
      FrameLayout contentArea = ViewBindings.findChildViewById(rootView, id);
      if (contentArea == null) {
        break missingId;
      }

      id = R.id.expanded_scan_icon;
      ImageView expandedScanIcon = ViewBindings.findChildViewById(rootView, id);
      if (expandedScanIcon == null) {
        break missingId;
      }

      id = R.id.expandedSearchInput;
      EditText expandedSearchInput = ViewBindings.findChildViewById(rootView, id);
      if (expandedSearchInput == null) {
        break missingId;
      }

      id = R.id.expandedSearchLayout;
      LinearLayout expandedSearchLayout = ViewBindings.findChildViewById(rootView, id);
      if (expandedSearchLayout == null) {
        break missingId;
      }

      id = R.id.httpsHint;
      TextView httpsHint = ViewBindings.findChildViewById(rootView, id);
      if (httpsHint == null) {
        break missingId;
      }

      id = R.id.inputIncognitoButton;
      TextView inputIncognitoButton = ViewBindings.findChildViewById(rootView, id);
      if (inputIncognitoButton == null) {
        break missingId;
      }

      id = R.id.loadingTextOfViewPager;
      TextView loadingTextOfViewPager = ViewBindings.findChildViewById(rootView, id);
      if (loadingTextOfViewPager == null) {
        break missingId;
      }

      id = R.id.mainPageTab;
      TabLayout mainPageTab = ViewBindings.findChildViewById(rootView, id);
      if (mainPageTab == null) {
        break missingId;
      }

      id = R.id.mainSearchMore;
      ImageView mainSearchMore = ViewBindings.findChildViewById(rootView, id);
      if (mainSearchMore == null) {
        break missingId;
      }

      id = R.id.normalScan_icon;
      ImageView normalScanIcon = ViewBindings.findChildViewById(rootView, id);
      if (normalScanIcon == null) {
        break missingId;
      }

      id = R.id.normalSearchLayout;
      CardView normalSearchLayout = ViewBindings.findChildViewById(rootView, id);
      if (normalSearchLayout == null) {
        break missingId;
      }

      id = R.id.searchButton;
      TextView searchButton = ViewBindings.findChildViewById(rootView, id);
      if (searchButton == null) {
        break missingId;
      }

      id = R.id.searchInput;
      EditText searchInput = ViewBindings.findChildViewById(rootView, id);
      if (searchInput == null) {
        break missingId;
      }

      id = R.id.selectedType;
      TextView selectedType = ViewBindings.findChildViewById(rootView, id);
      if (selectedType == null) {
        break missingId;
      }

      id = R.id.typeSelector;
      LinearLayout typeSelector = ViewBindings.findChildViewById(rootView, id);
      if (typeSelector == null) {
        break missingId;
      }

      id = R.id.viewPager;
      ViewPager2 viewPager = ViewBindings.findChildViewById(rootView, id);
      if (viewPager == null) {
        break missingId;
      }

      id = R.id.wwwHint;
      TextView wwwHint = ViewBindings.findChildViewById(rootView, id);
      if (wwwHint == null) {
        break missingId;
      }

      // Arguments must follow the constructor's parameter order exactly. Many neighbours share a
      // type, such as the TextView hints, so a swap would still compile but bind the wrong views.
      // The FrameLayout cast throws ClassCastException if the layout root is another type.
      return new ActivityMainBinding((FrameLayout) rootView, backButton, binding_bottomNavigation,
          clipboardActionIcon, clipboardIcon, clipboardUrlLayout, clipboardUrlText, comHint,
          contentArea, expandedScanIcon, expandedSearchInput, expandedSearchLayout, httpsHint,
          inputIncognitoButton, loadingTextOfViewPager, mainPageTab, mainSearchMore,
          normalScanIcon, normalSearchLayout, searchButton, searchInput, selectedType,
          typeSelector, viewPager, wwwHint);
    }
    // This is reached only through a break. getResourceName turns the numeric id into its
    // package:type/name form so the message identifies the view readably.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
