/*
 * Binds the regions layout, a LinearLayout root holding a ScrollView, a LinearLayout list and a
 * status text. bind resolves these three children by id, reuses the root as regionRoot, and throws
 * naming the first absent child. The inflate overloads only build the tree and hand it to bind.
 */
package pl.peltanor.navi.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import pl.peltanor.navi.R;

public final class ActivityRegionsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Distinct from regionRoot: this one is found by id, while regionRoot is the root itself.
   */
  @NonNull
  public final LinearLayout regionList;

  @NonNull
  public final LinearLayout regionRoot;

  @NonNull
  public final ScrollView regionScroll;

  @NonNull
  public final TextView regionStatus;

  private ActivityRegionsBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout regionList,
      @NonNull LinearLayout regionRoot, @NonNull ScrollView regionScroll,
      @NonNull TextView regionStatus) {
    this.rootView = rootView;
    this.regionList = regionList;
    this.regionRoot = regionRoot;
    this.regionScroll = regionScroll;
    this.regionStatus = regionStatus;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityRegionsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent alone only informs layout parameters. attachToParent true then adds the root with
   * addView, so it needs a non-null parent.
   */
  @NonNull
  public static ActivityRegionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_regions, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Order is regionList, then the root cast, then regionScroll, then regionStatus. A missing
   * regionList is reported before the root type is checked, while a root of the wrong type throws
   * ClassCastException before regionScroll is looked up.
   */
  @NonNull
  public static ActivityRegionsBinding bind(@NonNull View rootView) {
    // Breaks out of the block with the id of the first missing child view.
    int id;
    missingId: {
      id = R.id.regionList;
      LinearLayout regionList = ViewBindings.findChildViewById(rootView, id);
      if (regionList == null) {
        break missingId;
      }

      LinearLayout regionRoot = (LinearLayout) rootView;

      id = R.id.regionScroll;
      ScrollView regionScroll = ViewBindings.findChildViewById(rootView, id);
      if (regionScroll == null) {
        break missingId;
      }

      id = R.id.regionStatus;
      TextView regionStatus = ViewBindings.findChildViewById(rootView, id);
      if (regionStatus == null) {
        break missingId;
      }

      return new ActivityRegionsBinding((LinearLayout) rootView, regionList, regionRoot,
          regionScroll, regionStatus);
    }
    // id holds the id of the lookup that broke out; its resource name makes the message readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
