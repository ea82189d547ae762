// Stand-in for MapLibre Native Android's Projection, written from the app's calls.
package org.maplibre.android.maps;

import android.graphics.PointF;
import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.geometry.LatLngBounds;
import org.maplibre.android.geometry.VisibleRegion;

/** Web Mercator with 512-px tiles around the camera target at the view's centre; bearing and tilt ignored. */
public class Projection {
  private final MapLibreMap map;

  Projection(MapLibreMap map) {
    this.map = map;
  }

  static double worldSize(double zoom) { return 512 * Math.pow(2, zoom); }

  /** x and y as fractions (0..1) of the world. */
  static double mercatorX(double lon) { return (lon + 180) / 360; }
  static double mercatorY(double lat) {
    double phi = Math.toRadians(lat);
    return (1 - Math.log(Math.tan(Math.PI / 4 + phi / 2)) / Math.PI) / 2;
  }
  static double longitude(double x) { return x * 360 - 180; }
  static double latitude(double y) { return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))); }

  public LatLng fromScreenLocation(PointF point) {
    CameraPosition cam = map.getCameraPosition();
    double ws = worldSize(cam.zoom);
    double x = mercatorX(cam.target.getLongitude()) + (point.x - map.viewWidth() / 2.0) / ws;
    double y = mercatorY(cam.target.getLatitude()) + (point.y - map.viewHeight() / 2.0) / ws;
    return new LatLng(latitude(y), longitude(x));
  }

  public PointF toScreenLocation(LatLng p) {
    CameraPosition cam = map.getCameraPosition();
    double ws = worldSize(cam.zoom);
    double x = (mercatorX(p.getLongitude()) - mercatorX(cam.target.getLongitude())) * ws + map.viewWidth() / 2.0;
    double y = (mercatorY(p.getLatitude()) - mercatorY(cam.target.getLatitude())) * ws + map.viewHeight() / 2.0;
    return new PointF((float) x, (float) y);
  }

  /**
   * Only two screen corners are read, so the region is an axis-aligned box; MapLibre's
   * VisibleRegion also gives four corner points that follow bearing and tilt.
   */
  public VisibleRegion getVisibleRegion() {
    LatLng topLeft = fromScreenLocation(new PointF(0, 0));
    LatLng bottomRight = fromScreenLocation(new PointF(map.viewWidth(), map.viewHeight()));
    return new VisibleRegion(LatLngBounds.from(
        topLeft.getLatitude(), bottomRight.getLongitude(), bottomRight.getLatitude(), topLeft.getLongitude()));
  }

  public double getMetersPerPixelAtLatitude(double lat) {
    return Math.cos(Math.toRadians(lat)) * 2 * Math.PI * 6378137.0 / worldSize(map.getCameraPosition().zoom);
  }
}
