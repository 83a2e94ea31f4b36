/*
 * Maps the activity_main layout onto typed fields so callers reach its child views without looking
 * them up by id. Either inflate overload builds the view tree and hands its root to bind. bind
 * looks up all eleven child views once and passes them, with the root, to the private constructor.
 * A binding is made only when every view is found, so each public field is non-null and fixed for
 * the binding's life. getRoot returns the root to be set as the activity's content.
 */
package tech.belrelix.ladybird.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import tech.belrelix.ladybird.ProgressLine;
import tech.belrelix.ladybird.R;
import tech.belrelix.ladybird.WebView;

public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout bottomBar;

  @NonNull
  public final ImageButton buttonMenu;

  @NonNull
  public final ImageButton buttonReload;

  @NonNull
  public final FrameLayout buttonTabs;

  @NonNull
  public final ProgressLine progressBar;

  @NonNull
  public final ImageView securityIcon;

  @NonNull
  public final TextView tabCount;

  @NonNull
  public final EditText urlEditText;

  @NonNull
  public final LinearLayout urlPill;

  @NonNull
  public final WebView webView;

  @NonNull
  public final FrameLayout webViewContainer;

  /**
   * Private so instances come only from bind, which has already checked every argument for null.
   */
  private ActivityMainBinding(@NonNull FrameLayout rootView, @NonNull LinearLayout bottomBar,
      @NonNull ImageButton buttonMenu, @NonNull ImageButton buttonReload,
      @NonNull FrameLayout buttonTabs, @NonNull ProgressLine progressBar,
      @NonNull ImageView securityIcon, @NonNull TextView tabCount, @NonNull EditText urlEditText,
      @NonNull LinearLayout urlPill, @NonNull WebView webView,
      @NonNull FrameLayout webViewContainer) {
    this.rootView = rootView;
    this.bottomBar = bottomBar;
    this.buttonMenu = buttonMenu;
    this.buttonReload = buttonReload;
    this.buttonTabs = buttonTabs;
    this.progressBar = progressBar;
    this.securityIcon = securityIcon;
    this.tabCount = tabCount;
    this.urlEditText = urlEditText;
    this.urlPill = urlPill;
    this.webView = webView;
    this.webViewContainer = webViewContainer;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Builds a tree with no parent, so the layout root's own layout params from XML are not
    // applied.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the returned view as the layout's own root. With true, LayoutInflater
    // would return parent instead and bind would search the wrong view. Attaching is done
    // separately below, only when asked.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      // Requires a non-null parent whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id, which is reported below.
    int id;
    // Views are checked in a fixed order, so when several are missing only the first one reached
    // is named in the exception, bottom_bar before button_menu and so on.
    missingId: {
      id = R.id.bottom_bar;
      LinearLayout bottomBar = ViewBindings.findChildViewById(rootView, id);
      if (bottomBar == null) {
        break missingId;
      }

      id = R.id.button_menu;
      ImageButton buttonMenu = ViewBindings.findChildViewById(rootView, id);
      if (buttonMenu == null) {
        break missingId;
      }

      id = R.id.button_reload;
      ImageButton buttonReload = ViewBindings.findChildViewById(rootView, id);
      if (buttonReload == null) {
        break missingId;
      }

      id = R.id.button_tabs;
      FrameLayout buttonTabs = ViewBindings.findChildViewById(rootView, id);
      if (buttonTabs == null) {
        break missingId;
      }

      id = R.id.progress_bar;
      ProgressLine progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.security_icon;
      ImageView securityIcon = ViewBindings.findChildViewById(rootView, id);
      if (securityIcon == null) {
        break missingId;
      }

      id = R.id.tab_count;
      TextView tabCount = ViewBindings.findChildViewById(rootView, id);
      if (tabCount == null) {
        break missingId;
      }

      id = R.id.urlEditText;
      EditText urlEditText = ViewBindings.findChildViewById(rootView, id);
      if (urlEditText == null) {
        break missingId;
      }

      id = R.id.url_pill;
      LinearLayout urlPill = ViewBindings.findChildViewById(rootView, id);
      if (urlPill == null) {
        break missingId;
      }

      id = R.id.web_view;
      WebView webView = ViewBindings.findChildViewById(rootView, id);
      if (webView == null) {
        break missingId;
      }

      id = R.id.web_view_container;
      FrameLayout webViewContainer = ViewBindings.findChildViewById(rootView, id);
      if (webViewContainer == null) {
        break missingId;
      }

      // The cast assumes the layout root is a FrameLayout; binding any other view throws
      // ClassCastException here even if all children were found.
      return new ActivityMainBinding((FrameLayout) rootView, bottomBar, buttonMenu, buttonReload,
          buttonTabs, progressBar, securityIcon, tabCount, urlEditText, urlPill, webView,
          webViewContainer);
    }
    // Reached only by a break, so id still holds the lookup that failed. getResourceName turns it
    // into a readable package:type/name string for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
