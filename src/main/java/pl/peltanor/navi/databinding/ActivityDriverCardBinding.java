/*
 * Wraps the driver-card layout so callers reach its ScrollView root and eight children through
 * typed final fields instead of repeated id lookups. Both inflate overloads build the view tree
 * and pass it to bind. bind resolves every child by id, throws naming the first one absent, and
 * only then calls the private constructor. Callers may also call bind directly on a tree already
 * built from the same layout.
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

import com.google.android.material.button.MaterialButton;

import pl.peltanor.navi.R;

public final class ActivityDriverCardBinding implements ViewBinding {
  /**
   * Same object the caller passed to bind; getRoot returns it, and driverScroll refers to this
   * same view.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView cardHeadline;

  @NonNull
  public final LinearLayout cardRecords;

  @NonNull
  public final TextView cardRecordsTitle;

  @NonNull
  public final MaterialButton cardReset;

  @NonNull
  public final TextView cardSensors;

  @NonNull
  public final LinearLayout cardStyle;

  @NonNull
  public final TextView cardSubline;

  @NonNull
  public final LinearLayout cardTotals;

  /**
   * Not looked up by id: bind fills it with the root itself after the cast, so this field and
   * getRoot return one and the same ScrollView.
   */
  @NonNull
  public final ScrollView driverScroll;

  /**
   * Only bind calls this, and only after every lookup succeeded, so no field is ever null.
   */
  private ActivityDriverCardBinding(@NonNull ScrollView rootView, @NonNull TextView cardHeadline,
      @NonNull LinearLayout cardRecords, @NonNull TextView cardRecordsTitle,
      @NonNull MaterialButton cardReset, @NonNull TextView cardSensors,
      @NonNull LinearLayout cardStyle, @NonNull TextView cardSubline,
      @NonNull LinearLayout cardTotals, @NonNull ScrollView driverScroll) {
    this.rootView = rootView;
    this.cardHeadline = cardHeadline;
    this.cardRecords = cardRecords;
    this.cardRecordsTitle = cardRecordsTitle;
    this.cardReset = cardReset;
    this.cardSensors = cardSensors;
    this.cardStyle = cardStyle;
    this.cardSubline = cardSubline;
    this.cardTotals = cardTotals;
    this.driverScroll = driverScroll;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityDriverCardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The layout is inflated unattached, with parent used only for layout parameters. When
   * attachToParent is true it is then added once through addView, which needs a non-null parent.
   */
  @NonNull
  public static ActivityDriverCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_driver_card, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Lookups run in a fixed order, and the first null stops the rest. With all eight found, the
   * root is cast to ScrollView, which throws ClassCastException if the root is another view type.
   */
  @NonNull
  public static ActivityDriverCardBinding bind(@NonNull View rootView) {
    // Breaks out of the block with the id of the first missing child view.
    int id;
    missingId: {
      id = R.id.cardHeadline;
      TextView cardHeadline = ViewBindings.findChildViewById(rootView, id);
      if (cardHeadline == null) {
        break missingId;
      }

      id = R.id.cardRecords;
      LinearLayout cardRecords = ViewBindings.findChildViewById(rootView, id);
      if (cardRecords == null) {
        break missingId;
      }

      id = R.id.cardRecordsTitle;
      TextView cardRecordsTitle = ViewBindings.findChildViewById(rootView, id);
      if (cardRecordsTitle == null) {
        break missingId;
      }

      id = R.id.cardReset;
      MaterialButton cardReset = ViewBindings.findChildViewById(rootView, id);
      if (cardReset == null) {
        break missingId;
      }

      id = R.id.cardSensors;
      TextView cardSensors = ViewBindings.findChildViewById(rootView, id);
      if (cardSensors == null) {
        break missingId;
      }

      id = R.id.cardStyle;
      LinearLayout cardStyle = ViewBindings.findChildViewById(rootView, id);
      if (cardStyle == null) {
        break missingId;
      }

      id = R.id.cardSubline;
      TextView cardSubline = ViewBindings.findChildViewById(rootView, id);
      if (cardSubline == null) {
        break missingId;
      }

      id = R.id.cardTotals;
      LinearLayout cardTotals = ViewBindings.findChildViewById(rootView, id);
      if (cardTotals == null) {
        break missingId;
      }

      ScrollView driverScroll = (ScrollView) rootView;

      return new ActivityDriverCardBinding((ScrollView) rootView, cardHeadline, cardRecords,
          cardRecordsTitle, cardReset, cardSensors, cardStyle, cardSubline, cardTotals,
          driverScroll);
    }
    // Reached only through a break, when id still holds the id whose lookup returned null. It is
    // turned into its resource name so the message names the view rather than a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
