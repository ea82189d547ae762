/*
 * Binds one search result row, a LinearLayout root holding two ImageViews and two TextViews. A row
 * can be inflated fresh or bound to an existing row view. Either way, bind resolves the four
 * children by id and throws naming the first one absent.
 */
package pl.peltanor.navi.databinding;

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

import pl.peltanor.navi.R;

public final class SearchRowBinding implements ViewBinding {
  /**
   * Returned by getRoot; it is the view given to bind.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView rowIcon;

  @NonNull
  public final ImageView rowStar;

  @NonNull
  public final TextView rowSubtitle;

  @NonNull
  public final TextView rowTitle;

  /**
   * Reached only from bind, after all four children were found.
   */
  private SearchRowBinding(@NonNull LinearLayout rootView, @NonNull ImageView rowIcon,
      @NonNull ImageView rowStar, @NonNull TextView rowSubtitle, @NonNull TextView rowTitle) {
    this.rootView = rootView;
    this.rowIcon = rowIcon;
    this.rowStar = rowStar;
    this.rowSubtitle = rowSubtitle;
    this.rowTitle = rowTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SearchRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * With attachToParent false the caller adds the row itself; true adds it to parent at once via
   * addView, which then needs a non-null parent.
   */
  @NonNull
  public static SearchRowBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.search_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The order rowIcon, rowStar, rowSubtitle, rowTitle decides which id a failure reports. The cast
   * of the root to LinearLayout comes last, inside the constructor call.
   */
  @NonNull
  public static SearchRowBinding bind(@NonNull View rootView) {
    // Breaks out of the block with the id of the first missing child view.
    int id;
    missingId: {
      id = R.id.rowIcon;
      ImageView rowIcon = ViewBindings.findChildViewById(rootView, id);
      if (rowIcon == null) {
        break missingId;
      }

      id = R.id.rowStar;
      ImageView rowStar = ViewBindings.findChildViewById(rootView, id);
      if (rowStar == null) {
        break missingId;
      }

      id = R.id.rowSubtitle;
      TextView rowSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (rowSubtitle == null) {
        break missingId;
      }

      id = R.id.rowTitle;
      TextView rowTitle = ViewBindings.findChildViewById(rootView, id);
      if (rowTitle == null) {
        break missingId;
      }

      return new SearchRowBinding((LinearLayout) rootView, rowIcon, rowStar, rowSubtitle, rowTitle);
    }
    // id is the one whose lookup returned null, turned into its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
