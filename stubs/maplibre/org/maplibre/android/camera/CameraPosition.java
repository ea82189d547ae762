// Stand-in for MapLibre Native Android's CameraPosition, written from the app's calls.
package org.maplibre.android.camera;

import org.maplibre.android.geometry.LatLng;

/** A null target or a negative zoom/bearing/tilt means "keep the map's current value". */
public final class CameraPosition {
  /**
   * This stub defines no equals or hashCode, so two positions with the same values compare
   * unequal, unlike MapLibre's CameraPosition, which compares their values.
   */
  public final LatLng target;
  public final double zoom;
  public final double bearing;
  public final double tilt;
  public final double[] padding;

  public CameraPosition(LatLng target, double zoom, double tilt, double bearing, double[] padding) {
    this.target = target;
    this.zoom = zoom;
    this.tilt = tilt;
    this.bearing = bearing;
    this.padding = padding;
  }

  @Override
  public String toString() {
    return "Target: " + target + ", Zoom:" + zoom + ", Bearing:" + bearing + ", Tilt:" + tilt;
  }

  public static class Builder {
    private LatLng target;
    private double zoom = -1, bearing = -1, tilt = -1;
    private double[] padding;

    public Builder() {}

    public Builder(CameraPosition p) {
      target = p.target;
      zoom = p.zoom;
      bearing = p.bearing;
      tilt = p.tilt;
      padding = p.padding;
    }

    public Builder target(LatLng target) { this.target = target; return this; }
    public Builder zoom(double zoom) { this.zoom = zoom; return this; }
    public Builder bearing(double bearing) { this.bearing = bearing; return this; }
    public Builder tilt(double tilt) { this.tilt = tilt; return this; }
    public Builder padding(double left, double top, double right, double bottom) {
      padding = new double[] {left, top, right, bottom};
      return this;
    }

    public CameraPosition build() {
      return new CameraPosition(target, zoom, tilt, bearing, padding);
    }
  }
}
