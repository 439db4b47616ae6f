/*
 * Binds the views of the activity_profile layout to typed, final fields. The inflate overloads
 * create the tree and pass its ConstraintLayout root to bind. bind resolves twenty-five required
 * views by id in a fixed sequence, turns the bottomNavigation include into a
 * LayoutBottomNavigationBinding, and then calls the private constructor once with all of them. A
 * binding therefore exists only when every lookup succeeded; the first absent id ends bind with a
 * NullPointerException that names it.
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
import androidx.appcompat.widget.SwitchCompat;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.youth.banner.Banner;
import com.draveLio.androidApp.R;

public final class ActivityProfileBinding implements ViewBinding {
  /**
   * This is the layout root as passed to bind. bind casts it to ConstraintLayout, so
   * activity_profile must have one as its top element.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * This field is typed LinearLayout, not a switch widget. The two SwitchCompat controls in this
   * layout are held in blockAdSwitch and skipAdSwitch.
   */
  @NonNull
  public final LinearLayout adSwitch;

  /**
   * This field is typed as the Banner class from com.youth.banner. bind's implicit cast therefore
   * requires the view under R.id.banner to be that class or a subclass.
   */
  @NonNull
  public final Banner banner;

  @NonNull
  public final CardView bannerCard;

  @NonNull
  public final SwitchCompat blockAdSwitch;

  @NonNull
  public final LinearLayout bottomLinks;

  /**
   * This is a nested binding rather than a view. Its root is whatever bind found under
   * R.id.bottomNavigation, and its fields reach the children inside that include.
   */
  @NonNull
  public final LayoutBottomNavigationBinding bottomNavigation;

  @NonNull
  public final TextView btnClearFavorites;

  @NonNull
  public final TextView btnClearHistory;

  @NonNull
  public final TextView contactUs;

  @NonNull
  public final NestedScrollView contentScrollView;

  @NonNull
  public final ImageView emptyFavoritesView;

  @NonNull
  public final ImageView emptyHistoryView;

  @NonNull
  public final LinearLayout enterDownloadPage;

  @NonNull
  public final RecyclerView favoritesRecyclerView;

  @NonNull
  public final TextView icpText;

  @NonNull
  public final TextView privacyPolicy;

  @NonNull
  public final LinearLayout rlAd;

  @NonNull
  public final SwitchCompat skipAdSwitch;

  @NonNull
  public final TextView tvShare;

  @NonNull
  public final TextView userAgreement;

  @NonNull
  public final ImageView userAvatar;

  @NonNull
  public final TextView userDesc;

  @NonNull
  public final LinearLayout userInfoLayout;

  @NonNull
  public final TextView userName;

  @NonNull
  public final RecyclerView watchHistoryRecyclerView;

  /**
   * The constructor is private, so the only way to obtain an instance is through bind, after every
   * argument has passed its null check.
   */
  private ActivityProfileBinding(@NonNull ConstraintLayout rootView, @NonNull LinearLayout adSwitch,
      @NonNull Banner banner, @NonNull CardView bannerCard, @NonNull SwitchCompat blockAdSwitch,
      @NonNull LinearLayout bottomLinks, @NonNull LayoutBottomNavigationBinding bottomNavigation,
      @NonNull TextView btnClearFavorites, @NonNull TextView btnClearHistory,
      @NonNull TextView contactUs, @NonNull NestedScrollView contentScrollView,
      @NonNull ImageView emptyFavoritesView, @NonNull ImageView emptyHistoryView,
      @NonNull LinearLayout enterDownloadPage, @NonNull RecyclerView favoritesRecyclerView,
      @NonNull TextView icpText, @NonNull TextView privacyPolicy, @NonNull LinearLayout rlAd,
      @NonNull SwitchCompat skipAdSwitch, @NonNull TextView tvShare, @NonNull TextView userAgreement,
      @NonNull ImageView userAvatar, @NonNull TextView userDesc,
      @NonNull LinearLayout userInfoLayout, @NonNull TextView userName,
      @NonNull RecyclerView watchHistoryRecyclerView) {
    this.rootView = rootView;
    this.adSwitch = adSwitch;
    this.banner = banner;
    this.bannerCard = bannerCard;
    this.blockAdSwitch = blockAdSwitch;
    this.bottomLinks = bottomLinks;
    this.bottomNavigation = bottomNavigation;
    this.btnClearFavorites = btnClearFavorites;
    this.btnClearHistory = btnClearHistory;
    this.contactUs = contactUs;
    this.contentScrollView = contentScrollView;
    this.emptyFavoritesView = emptyFavoritesView;
    this.emptyHistoryView = emptyHistoryView;
    this.enterDownloadPage = enterDownloadPage;
    this.favoritesRecyclerView = favoritesRecyclerView;
    this.icpText = icpText;
    this.privacyPolicy = privacyPolicy;
    this.rlAd = rlAd;
    this.skipAdSwitch = skipAdSwitch;
    this.tvShare = tvShare;
    this.userAgreement = userAgreement;
    this.userAvatar = userAvatar;
    this.userDesc = userDesc;
    this.userInfoLayout = userInfoLayout;
    this.userName = userName;
    this.watchHistoryRecyclerView = watchHistoryRecyclerView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityProfileBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityProfileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent stays false in this call so LayoutInflater hands back the layout root rather
    // than the parent. Passing true would make bind search from the container instead.
    View root = inflater.inflate(R.layout.activity_profile, parent, false);
    // The requested attach is done here instead, after inflation. A caller that passes true needs
    // a non-null parent, because it is dereferenced directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * bind works on any view tree whose root is a ConstraintLayout and which carries all twenty-five
   * ids with matching types. It returns a full binding or throws, never null.
   */
  @NonNull
  public static ActivityProfileBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view, which the error below names.
    int id;
    // Every failed check breaks out of this labeled block with id left on the failing lookup.
    // Success returns from inside the block, so the lines after it are the failure path only.
    missingId: {
      id = R.id.ad_switch;
      // ViewBindings.findChildViewById yields null when no view under rootView has the id, and the
      // null check turns that into a break.
      LinearLayout adSwitch = ViewBindings.findChildViewById(rootView, id);
      if (adSwitch == null) {
        break missingId;
      }

      id = R.id.banner;
      Banner banner = ViewBindings.findChildViewById(rootView, id);
      if (banner == null) {
        break missingId;
      }

      id = R.id.bannerCard;
      CardView bannerCard = ViewBindings.findChildViewById(rootView, id);
      if (bannerCard == null) {
        break missingId;
      }

      id = R.id.blockAdSwitch;
      SwitchCompat blockAdSwitch = ViewBindings.findChildViewById(rootView, id);
      if (blockAdSwitch == null) {
        break missingId;
      }

      id = R.id.bottomLinks;
      LinearLayout bottomLinks = ViewBindings.findChildViewById(rootView, id);
      if (bottomLinks == null) {
        break missingId;
      }

      id = R.id.bottomNavigation;
      // This is looked up as a plain View so its absence is reported like any other missing id.
      // Only then is it handed to LayoutBottomNavigationBinding.bind to resolve its inner views.
      View bottomNavigation = ViewBindings.findChildViewById(rootView, id);
      if (bottomNavigation == null) {
        break missingId;
      }
      LayoutBottomNavigationBinding binding_bottomNavigation = LayoutBottomNavigationBinding.bind(bottomNavigation);

      id = R.id.btnClearFavorites;
      TextView btnClearFavorites = ViewBindings.findChildViewById(rootView, id);
      if (btnClearFavorites == null) {
        break missingId;
      }

      id = R.id.btnClearHistory;
      TextView btnClearHistory = ViewBindings.findChildViewById(rootView, id);
      if (btnClearHistory == null) {
        break missingId;
      }

      id = R.id.contactUs;
      TextView contactUs = ViewBindings.findChildViewById(rootView, id);
      if (contactUs == null) {
        break missingId;
      }

      id = R.id.contentScrollView;
      NestedScrollView contentScrollView = ViewBindings.findChildViewById(rootView, id);
      if (contentScrollView == null) {
        break missingId;
      }

      id = R.id.emptyFavoritesView;
      ImageView emptyFavoritesView = ViewBindings.findChildViewById(rootView, id);
      if (emptyFavoritesView == null) {
        break missingId;
      }

      id = R.id.emptyHistoryView;
      ImageView emptyHistoryView = ViewBindings.findChildViewById(rootView, id);
      if (emptyHistoryView == null) {
        break missingId;
      }

      id = R.id.enterDownloadPage;
      LinearLayout enterDownloadPage = ViewBindings.findChildViewById(rootView, id);
      if (enterDownloadPage == null) {
        break missingId;
      }

      // The favorites and watch-history lists are both RecyclerViews found the same way. bind
      // attaches no adapters or layout managers, so the caller must configure them.
      id = R.id.favoritesRecyclerView;
      RecyclerView favoritesRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (favoritesRecyclerView == null) {
        break missingId;
      }

      id = R.id.icpText;
      TextView icpText = ViewBindings.findChildViewById(rootView, id);
      if (icpText == null) {
        break missingId;
      }

      id = R.id.privacyPolicy;
      TextView privacyPolicy = ViewBindings.findChildViewById(rootView, id);
      if (privacyPolicy == null) {
        break missingId;
      }

      id = R.id.rl_ad;
      LinearLayout rlAd = ViewBindings.findChildViewById(rootView, id);
      if (rlAd == null) {
        break missingId;
      }

      // Order matters only for the error message. With rl_ad and skipAdSwitch both missing, rl_ad
      // is checked first, so it alone appears in the message.
      id = R.id.skipAdSwitch;
      SwitchCompat skipAdSwitch = ViewBindings.findChildViewById(rootView, id);
      if (skipAdSwitch == null) {
        break missingId;
      }

      id = R.id.tvShare;
      TextView tvShare = ViewBindings.findChildViewById(rootView, id);
      if (tvShare == null) {
        break missingId;
      }

      id = R.id.userAgreement;
      TextView userAgreement = ViewBindings.findChildViewById(rootView, id);
      if (userAgreement == null) {
        break missingId;
      }

      id = R.id.userAvatar;
      ImageView userAvatar = ViewBindings.findChildViewById(rootView, id);
      if (userAvatar == null) {
        break missingId;
      }

      id = R.id.userDesc;
      TextView userDesc = ViewBindings.findChildViewById(rootView, id);
      if (userDesc == null) {
        break missingId;
      }

      id = R.id.userInfoLayout;
      LinearLayout userInfoLayout = ViewBindings.findChildViewById(rootView, id);
      if (userInfoLayout == null) {
        break missingId;
      }

      id = R.id.userName;
      TextView userName = ViewBindings.findChildViewById(rootView, id);
      if (userName == null) {
        break missingId;
      }

      id = R.id.watchHistoryRecyclerView;
      RecyclerView watchHistoryRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (watchHistoryRecyclerView == null) {
        break missingId;
      }

      // Argument order has to match the constructor's parameters. Neighbours of the same type,
      // such as the TextView links, would still compile if swapped and would bind the wrong views.
      // The cast throws ClassCastException if the root is not a ConstraintLayout.
      return new ActivityProfileBinding((ConstraintLayout) rootView, adSwitch, banner, bannerCard,
          blockAdSwitch, bottomLinks, binding_bottomNavigation, btnClearFavorites,
          btnClearHistory, contactUs, contentScrollView, emptyFavoritesView, emptyHistoryView,
          enterDownloadPage, favoritesRecyclerView, icpText, privacyPolicy, rlAd, skipAdSwitch,
          tvShare, userAgreement, userAvatar, userDesc, userInfoLayout, userName,
          watchHistoryRecyclerView);
    }
    // This runs only after a break. getResourceName renders id in package:type/name form so the
    // message shows which view is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
