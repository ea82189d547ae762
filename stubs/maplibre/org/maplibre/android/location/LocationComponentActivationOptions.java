// Stand-in for MapLibre Native Android's LocationComponentActivationOptions, written from the app's calls.
package org.maplibre.android.location;

import android.content.Context;
import org.maplibre.android.maps.Style;

/**
 * Drops the context and style, which MapLibre's builder keeps for the location component.
 */
public class LocationComponentActivationOptions {
  private LocationComponentActivationOptions() {}

  public static Builder builder(Context context, Style style) {
    return new Builder();
  }

  public static class Builder {
    public Builder useDefaultLocationEngine(boolean use) { return this; }
    public LocationComponentActivationOptions build() { return new LocationComponentActivationOptions(); }
  }
}
