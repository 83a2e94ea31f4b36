/*
 * Binds the start_page layout: a search field and two titled sections, recent and tiles, held as
 * typed, non-null fields on a LinearLayout root. inflate builds the tree and calls bind. bind
 * finds all five child views or throws, and then the private constructor stores them.
 */
package tech.belrelix.ladybird.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import tech.belrelix.ladybird.R;

public final class StartPageBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout startRecent;

  @NonNull
  public final TextView startRecentTitle;

  @NonNull
  public final EditText startSearch;

  @NonNull
  public final LinearLayout startTiles;

  @NonNull
  public final TextView startTilesTitle;

  private StartPageBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout startRecent,
      @NonNull TextView startRecentTitle, @NonNull EditText startSearch,
      @NonNull LinearLayout startTiles, @NonNull TextView startTilesTitle) {
    this.rootView = rootView;
    this.startRecent = startRecent;
    this.startRecentTitle = startRecentTitle;
    this.startSearch = startSearch;
    this.startTiles = startTiles;
    this.startTilesTitle = startTilesTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static StartPageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static StartPageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the inflated layout root as the returned view, so bind receives it
    // rather than the parent. Attaching happens afterwards, only on request.
    View root = inflater.inflate(R.layout.start_page, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static StartPageBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id, which is reported below.
    int id;
    // Lookups stop at the first missing view, so start_recent is reported before any later id.
    missingId: {
      id = R.id.start_recent;
      LinearLayout startRecent = ViewBindings.findChildViewById(rootView, id);
      if (startRecent == null) {
        break missingId;
      }

      id = R.id.start_recent_title;
      TextView startRecentTitle = ViewBindings.findChildViewById(rootView, id);
      if (startRecentTitle == null) {
        break missingId;
      }

      id = R.id.start_search;
      EditText startSearch = ViewBindings.findChildViewById(rootView, id);
      if (startSearch == null) {
        break missingId;
      }

      id = R.id.start_tiles;
      LinearLayout startTiles = ViewBindings.findChildViewById(rootView, id);
      if (startTiles == null) {
        break missingId;
      }

      id = R.id.start_tiles_title;
      TextView startTilesTitle = ViewBindings.findChildViewById(rootView, id);
      if (startTilesTitle == null) {
        break missingId;
      }

      return new StartPageBinding((LinearLayout) rootView, startRecent, startRecentTitle,
          startSearch, startTiles, startTilesTitle);
    }
    // Here id holds the resource id whose lookup failed, and the thrown message carries its full
    // resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
