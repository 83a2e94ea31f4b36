/*
 * Wraps the tab_webview layout, whose root is itself the WebView. No child lookup is needed, and
 * the binding exposes that one view twice, through getRoot and as tabWebView.
 */
package tech.belrelix.ladybird.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import tech.belrelix.ladybird.R;
import tech.belrelix.ladybird.WebView;

public final class TabWebviewBinding implements ViewBinding {
  @NonNull
  private final WebView rootView;

  @NonNull
  public final WebView tabWebView;

  private TabWebviewBinding(@NonNull WebView rootView, @NonNull WebView tabWebView) {
    this.rootView = rootView;
    this.tabWebView = tabWebView;
  }

  @Override
  @NonNull
  public WebView getRoot() {
    return rootView;
  }

  @NonNull
  public static TabWebviewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TabWebviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.tab_webview, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TabWebviewBinding bind(@NonNull View rootView) {
    // An explicit check, so a null argument fails with a named NullPointerException before the
    // casts.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // This is the same object as rootView; a root that is not this WebView type throws
    // ClassCastException here.
    WebView tabWebView = (WebView) rootView;

    return new TabWebviewBinding((WebView) rootView, tabWebView);
  }
}
