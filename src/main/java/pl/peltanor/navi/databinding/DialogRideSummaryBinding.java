/*
 * Binds the ride summary dialog layout, whose LinearLayout root holds five MaterialButtons, a
 * close ImageView, an editable name field, two text views and a stats container. inflate builds
 * the tree unattached, and bind resolves all ten children by id in field order. It throws
 * NullPointerException with the resource name of the first missing child. Only a fully resolved
 * tree reaches the private constructor, so every public field is non-null for the life of the
 * instance, which stays tied to one view tree.
 */
package pl.peltanor.navi.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import pl.peltanor.navi.R;

public final class DialogRideSummaryBinding implements ViewBinding {
  /**
   * Returned by getRoot; unlike the other fields it is private and never looked up, since bind
   * receives it directly.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnDeleteRide;

  @NonNull
  public final MaterialButton btnDriverCard;

  @NonNull
  public final MaterialButton btnRideDone;

  @NonNull
  public final MaterialButton btnSaveRoute;

  @NonNull
  public final MaterialButton btnTrackGpx;

  @NonNull
  public final ImageView rideClose;

  @NonNull
  public final EditText rideName;

  @NonNull
  public final TextView rideSavedInfo;

  /**
   * Bound as a container only; none of its children get fields here.
   */
  @NonNull
  public final LinearLayout rideStats;

  @NonNull
  public final TextView rideTitle;

  /**
   * bind passes views by position. Swapping two parameters of the same type, such as two of the
   * MaterialButtons, would still compile but store each button in the other's field.
   */
  private DialogRideSummaryBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnDeleteRide, @NonNull MaterialButton btnDriverCard,
      @NonNull MaterialButton btnRideDone, @NonNull MaterialButton btnSaveRoute,
      @NonNull MaterialButton btnTrackGpx, @NonNull ImageView rideClose, @NonNull EditText rideName,
      @NonNull TextView rideSavedInfo, @NonNull LinearLayout rideStats,
      @NonNull TextView rideTitle) {
    this.rootView = rootView;
    this.btnDeleteRide = btnDeleteRide;
    this.btnDriverCard = btnDriverCard;
    this.btnRideDone = btnRideDone;
    this.btnSaveRoute = btnSaveRoute;
    this.btnTrackGpx = btnTrackGpx;
    this.rideClose = rideClose;
    this.rideName = rideName;
    this.rideSavedInfo = rideSavedInfo;
    this.rideStats = rideStats;
    this.rideTitle = rideTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Same as inflate(inflater, null, false): there is no parent to build layout parameters against,
   * and nothing is attached.
   */
  @NonNull
  public static DialogRideSummaryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates unattached and then adds to parent via addView only when attachToParent is true. That
   * path needs a non-null parent.
   */
  @NonNull
  public static DialogRideSummaryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_ride_summary, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Ten lookups, each assigning id first. For example, if both rideName and rideTitle are absent,
   * the chain stops at rideName, the seventh, and that name is reported. The root is cast to
   * LinearLayout only after all ten succeed.
   */
  @NonNull
  public static DialogRideSummaryBinding bind(@NonNull View rootView) {
    // Breaks out of the block with the id of the first missing child view.
    int id;
    missingId: {
      id = R.id.btnDeleteRide;
      MaterialButton btnDeleteRide = ViewBindings.findChildViewById(rootView, id);
      if (btnDeleteRide == null) {
        break missingId;
      }

      id = R.id.btnDriverCard;
      MaterialButton btnDriverCard = ViewBindings.findChildViewById(rootView, id);
      if (btnDriverCard == null) {
        break missingId;
      }

      id = R.id.btnRideDone;
      MaterialButton btnRideDone = ViewBindings.findChildViewById(rootView, id);
      if (btnRideDone == null) {
        break missingId;
      }

      id = R.id.btnSaveRoute;
      MaterialButton btnSaveRoute = ViewBindings.findChildViewById(rootView, id);
      if (btnSaveRoute == null) {
        break missingId;
      }

      id = R.id.btnTrackGpx;
      MaterialButton btnTrackGpx = ViewBindings.findChildViewById(rootView, id);
      if (btnTrackGpx == null) {
        break missingId;
      }

      id = R.id.rideClose;
      ImageView rideClose = ViewBindings.findChildViewById(rootView, id);
      if (rideClose == null) {
        break missingId;
      }

      id = R.id.rideName;
      EditText rideName = ViewBindings.findChildViewById(rootView, id);
      if (rideName == null) {
        break missingId;
      }

      id = R.id.rideSavedInfo;
      TextView rideSavedInfo = ViewBindings.findChildViewById(rootView, id);
      if (rideSavedInfo == null) {
        break missingId;
      }

      id = R.id.rideStats;
      LinearLayout rideStats = ViewBindings.findChildViewById(rootView, id);
      if (rideStats == null) {
        break missingId;
      }

      id = R.id.rideTitle;
      TextView rideTitle = ViewBindings.findChildViewById(rootView, id);
      if (rideTitle == null) {
        break missingId;
      }

      return new DialogRideSummaryBinding((LinearLayout) rootView, btnDeleteRide, btnDriverCard,
          btnRideDone, btnSaveRoute, btnTrackGpx, rideClose, rideName, rideSavedInfo, rideStats,
          rideTitle);
    }
    // id is whatever was assigned just before the failing lookup; its resource name goes into the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
