/*
 * Gives typed access to the web-view screen layout: a RelativeLayout root, twenty-four directly
 * typed child views and two children that are wrapped in their own binding classes. Both inflate
 * overloads lead to bind, which resolves every child by id in field order, builds each nested
 * binding as soon as its child is found, and only then calls the constructor, so a built instance
 * never has a null field. Lookups stop at the first missing id, and the exception reports it by
 * resource name.
 */
package com.draveLio.androidApp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.draveLio.androidApp.R;

/** ActivityWebViewBinding： WebView 页绑定类 */
public final class ActivityWebViewBinding implements ViewBinding {
  /**
   * Private, and exposed through getRoot, which narrows the ViewBinding return type to
   * RelativeLayout.
   */
  @NonNull private final RelativeLayout rootView;

  @NonNull public final CardView bannerCard;

  @NonNull public final FrameLayout bannerContainer;

  @NonNull public final FrameLayout bottomBar;

  @NonNull public final ImageButton btnAnalyze;

  @NonNull public final ImageButton btnBack;

  @NonNull public final ImageButton btnHome;

  @NonNull public final ImageButton btnTabs;

  @NonNull public final FrameLayout contentContainer;

  /**
   * Holds a LayoutErrorBinding made from the child with id error_layout, not that child as a View.
   */
  @NonNull public final LayoutErrorBinding errorLayout;

  @NonNull public final LinearLayout leftButtonGroup;

  @NonNull public final RelativeLayout loadingLayout;

  @NonNull public final ImageView loadingLogo;

  @NonNull public final ProgressBar loadingProgress;

  @NonNull public final SwipeRefreshLayout mainContainer;

  /**
   * One of five RadioButton fields, each looked up on its own; their RadioGroup,
   * searchEngineRadioBar, is looked up and stored as a separate field.
   */
  @NonNull public final RadioButton rbBaidu;

  @NonNull public final RadioButton rbBing;

  @NonNull public final RadioButton rbQuark;

  @NonNull public final RadioButton rbShenMa;

  @NonNull public final RadioButton rbSogou;

  @NonNull public final LinearLayout rightButtonGroup;

  @NonNull public final FrameLayout searchEngineBar;

  @NonNull public final RadioGroup searchEngineRadioBar;

  @NonNull public final EditText searchInput;

  /**
   * Like errorLayout, stored as a binding built from the child view with id swipeGuideOverlay.
   */
  @NonNull public final LayoutSwipeGuideOverlayBinding swipeGuideOverlay;

  /**
   * Typed as plain View, so callers get no subclass methods without a cast.
   */
  @NonNull public final View topBorder;

  @NonNull public final WebView webView;

  private ActivityWebViewBinding(@NonNull RelativeLayout rootView, @NonNull CardView bannerCard,
      @NonNull FrameLayout bannerContainer, @NonNull FrameLayout bottomBar,
      @NonNull ImageButton btnAnalyze, @NonNull ImageButton btnBack, @NonNull ImageButton btnHome,
      @NonNull ImageButton btnTabs, @NonNull FrameLayout contentContainer,
      @NonNull LayoutErrorBinding errorLayout, @NonNull LinearLayout leftButtonGroup,
      @NonNull RelativeLayout loadingLayout, @NonNull ImageView loadingLogo,
      @NonNull ProgressBar loadingProgress, @NonNull SwipeRefreshLayout mainContainer,
      @NonNull RadioButton rbBaidu, @NonNull RadioButton rbBing, @NonNull RadioButton rbQuark,
      @NonNull RadioButton rbShenMa, @NonNull RadioButton rbSogou,
      @NonNull LinearLayout rightButtonGroup, @NonNull FrameLayout searchEngineBar,
      @NonNull RadioGroup searchEngineRadioBar, @NonNull EditText searchInput,
      @NonNull LayoutSwipeGuideOverlayBinding swipeGuideOverlay, @NonNull View topBorder,
      @NonNull WebView webView) {
    // Stores the views exactly as given; the constructor is private, so bind is the only path to
    // an instance, and its null checks are what back the NonNull annotations on these fields.
    this.rootView = rootView;
    this.bannerCard = bannerCard;
    this.bannerContainer = bannerContainer;
    this.bottomBar = bottomBar;
    this.btnAnalyze = btnAnalyze;
    this.btnBack = btnBack;
    this.btnHome = btnHome;
    this.btnTabs = btnTabs;
    this.contentContainer = contentContainer;
    this.errorLayout = errorLayout;
    this.leftButtonGroup = leftButtonGroup;
    this.loadingLayout = loadingLayout;
    this.loadingLogo = loadingLogo;
    this.loadingProgress = loadingProgress;
    this.mainContainer = mainContainer;
    this.rbBaidu = rbBaidu;
    this.rbBing = rbBing;
    this.rbQuark = rbQuark;
    this.rbShenMa = rbShenMa;
    this.rbSogou = rbSogou;
    this.rightButtonGroup = rightButtonGroup;
    this.searchEngineBar = searchEngineBar;
    this.searchEngineRadioBar = searchEngineRadioBar;
    this.searchInput = searchInput;
    this.swipeGuideOverlay = swipeGuideOverlay;
    this.topBorder = topBorder;
    this.webView = webView;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityWebViewBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as a null parent with no attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityWebViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent, when non-null, only shapes the root's layout params; attachment is left to addView,
    // which needs a non-null parent if attachToParent is true.
    View root = inflater.inflate(R.layout.activity_web_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityWebViewBinding bind(@NonNull View rootView) {
    // Updated before each lookup so that a break leaves it naming the view that was missing.
    int id;
    // Each lookup that returns null breaks out, skipping every later lookup and the constructor; a
    // full pass returns from inside the block. For example, if rbQuark is missing, the sixteen
    // lookups before it succeed, the error binding has already been built but the overlay binding
    // has not, and id is left at R.id.rbQuark.
    missingId: {
      id = R.id.bannerCard;
      CardView bannerCard = ViewBindings.findChildViewById(rootView, id);
      if (bannerCard == null) {
        break missingId;
      }

      id = R.id.bannerContainer;
      FrameLayout bannerContainer = ViewBindings.findChildViewById(rootView, id);
      if (bannerContainer == null) {
        break missingId;
      }

      id = R.id.bottomBar;
      FrameLayout bottomBar = ViewBindings.findChildViewById(rootView, id);
      if (bottomBar == null) {
        break missingId;
      }

      id = R.id.btnAnalyze;
      ImageButton btnAnalyze = ViewBindings.findChildViewById(rootView, id);
      if (btnAnalyze == null) {
        break missingId;
      }

      id = R.id.btnBack;
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnHome;
      ImageButton btnHome = ViewBindings.findChildViewById(rootView, id);
      if (btnHome == null) {
        break missingId;
      }

      id = R.id.btnTabs;
      ImageButton btnTabs = ViewBindings.findChildViewById(rootView, id);
      if (btnTabs == null) {
        break missingId;
      }

      id = R.id.contentContainer;
      FrameLayout contentContainer = ViewBindings.findChildViewById(rootView, id);
      if (contentContainer == null) {
        break missingId;
      }

      id = R.id.error_layout;
      // Looked up as a plain View because it is passed to LayoutErrorBinding.bind; this null check
      // covers only the child itself.
      View errorLayout = ViewBindings.findChildViewById(rootView, id);
      if (errorLayout == null) {
        break missingId;
      }
      // Built partway through the sequence; if a later lookup fails, this local binding is dropped
      // along with the other partial results.
      LayoutErrorBinding binding_errorLayout = LayoutErrorBinding.bind(errorLayout);

      id = R.id.leftButtonGroup;
      LinearLayout leftButtonGroup = ViewBindings.findChildViewById(rootView, id);
      if (leftButtonGroup == null) {
        break missingId;
      }

      id = R.id.loadingLayout;
      RelativeLayout loadingLayout = ViewBindings.findChildViewById(rootView, id);
      if (loadingLayout == null) {
        break missingId;
      }

      id = R.id.loadingLogo;
      ImageView loadingLogo = ViewBindings.findChildViewById(rootView, id);
      if (loadingLogo == null) {
        break missingId;
      }

      id = R.id.loadingProgress;
      ProgressBar loadingProgress = ViewBindings.findChildViewById(rootView, id);
      if (loadingProgress == null) {
        break missingId;
      }

      id = R.id.mainContainer;
      SwipeRefreshLayout mainContainer = ViewBindings.findChildViewById(rootView, id);
      if (mainContainer == null) {
        break missingId;
      }

      id = R.id.rbBaidu;
      RadioButton rbBaidu = ViewBindings.findChildViewById(rootView, id);
      if (rbBaidu == null) {
        break missingId;
      }

      id = R.id.rbBing;
      RadioButton rbBing = ViewBindings.findChildViewById(rootView, id);
      if (rbBing == null) {
        break missingId;
      }

      id = R.id.rbQuark;
      RadioButton rbQuark = ViewBindings.findChildViewById(rootView, id);
      if (rbQuark == null) {
        break missingId;
      }

      id = R.id.rbShenMa;
      RadioButton rbShenMa = ViewBindings.findChildViewById(rootView, id);
      if (rbShenMa == null) {
        break missingId;
      }

      id = R.id.rbSogou;
      RadioButton rbSogou = ViewBindings.findChildViewById(rootView, id);
      if (rbSogou == null) {
        break missingId;
      }

      id = R.id.rightButtonGroup;
      LinearLayout rightButtonGroup = ViewBindings.findChildViewById(rootView, id);
      if (rightButtonGroup == null) {
        break missingId;
      }

      id = R.id.searchEngineBar;
      FrameLayout searchEngineBar = ViewBindings.findChildViewById(rootView, id);
      if (searchEngineBar == null) {
        break missingId;
      }

      id = R.id.searchEngineRadioBar;
      RadioGroup searchEngineRadioBar = ViewBindings.findChildViewById(rootView, id);
      if (searchEngineRadioBar == null) {
        break missingId;
      }

      id = R.id.searchInput;
      EditText searchInput = ViewBindings.findChildViewById(rootView, id);
      if (searchInput == null) {
        break missingId;
      }

      id = R.id.swipeGuideOverlay;
      // Handled like error_layout: found as a View, checked for null, then passed to
      // LayoutSwipeGuideOverlayBinding.bind.
      View swipeGuideOverlay = ViewBindings.findChildViewById(rootView, id);
      if (swipeGuideOverlay == null) {
        break missingId;
      }
      LayoutSwipeGuideOverlayBinding binding_swipeGuideOverlay = LayoutSwipeGuideOverlayBinding.bind(swipeGuideOverlay);

      id = R.id.topBorder;
      // Kept as a plain View, so any view class at this id satisfies the lookup.
      View topBorder = ViewBindings.findChildViewById(rootView, id);
      if (topBorder == null) {
        break missingId;
      }

      id = R.id.webView;
      // The generic lookup casts to the declared type, so a view of another class at this id
      // throws ClassCastException instead of breaking out.
      WebView webView = ViewBindings.findChildViewById(rootView, id);
      if (webView == null) {
        break missingId;
      }

      // The root cast assumes a RelativeLayout root; the two binding locals are passed in place of
      // the views found for error_layout and swipeGuideOverlay.
      return new ActivityWebViewBinding((RelativeLayout) rootView, bannerCard, bannerContainer,
          bottomBar, btnAnalyze, btnBack, btnHome, btnTabs, contentContainer, binding_errorLayout,
          leftButtonGroup, loadingLayout, loadingLogo, loadingProgress, mainContainer, rbBaidu,
          rbBing, rbQuark, rbShenMa, rbSogou, rightButtonGroup, searchEngineBar,
          searchEngineRadioBar, searchInput, binding_swipeGuideOverlay, topBorder, webView);
    }
    // Reached only after a break; getResourceName gives the package:type/entry form, so the
    // rbQuark case above yields a message ending in id/rbQuark.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
