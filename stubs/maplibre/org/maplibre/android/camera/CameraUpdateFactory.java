// Stand-in for MapLibre Native Android's CameraUpdateFactory, written from the app's calls.
package org.maplibre.android.camera;

import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.geometry.LatLngBounds;

public final class CameraUpdateFactory {
  private CameraUpdateFactory() {}

  /** Unset parts of the position (null target, negative values) keep the map's current ones. */
  public static CameraUpdate newCameraPosition(CameraPosition p) {
    return map -> {
      CameraPosition now = map.getCameraPosition();
      return new CameraPosition(
          p.target != null ? p.target : now.target,
          p.zoom >= 0 ? p.zoom : now.zoom,
          p.tilt >= 0 ? p.tilt : now.tilt,
          p.bearing >= 0 ? p.bearing : now.bearing,
          p.padding != null ? p.padding : now.padding);
    };
  }

  public static CameraUpdate newLatLng(LatLng target) {
    return newCameraPosition(new CameraPosition.Builder().target(target).build());
  }

  public static CameraUpdate newLatLngZoom(LatLng target, double zoom) {
    return newCameraPosition(new CameraPosition.Builder().target(target).zoom(zoom).build());
  }

  public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
    return map -> map.getCameraForLatLngBounds(bounds, new int[] {padding, padding, padding, padding});
  }

  public static CameraUpdate zoomIn() {
    return map -> new CameraPosition.Builder(map.getCameraPosition()).zoom(map.getCameraPosition().zoom + 1).build();
  }

  public static CameraUpdate zoomOut() {
    return map -> new CameraPosition.Builder(map.getCameraPosition()).zoom(map.getCameraPosition().zoom - 1).build();
  }

  public static CameraUpdate zoomTo(double zoom) {
    return newCameraPosition(new CameraPosition.Builder().zoom(zoom).build());
  }

  public static CameraUpdate bearingTo(double bearing) {
    return newCameraPosition(new CameraPosition.Builder().bearing(bearing).build());
  }
}
