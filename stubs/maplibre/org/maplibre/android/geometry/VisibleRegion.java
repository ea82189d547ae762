// Stand-in for MapLibre Native Android's VisibleRegion, written from the app's calls.
package org.maplibre.android.geometry;

public class VisibleRegion {
  public final LatLngBounds latLngBounds;

  public VisibleRegion(LatLngBounds latLngBounds) {
    this.latLngBounds = latLngBounds;
  }
}
