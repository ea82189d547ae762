// Stand-in for MapLibre Native Android's LocationComponent, written from the app's calls.
package org.maplibre.android.location;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import org.maplibre.android.camera.CameraUpdateFactory;
import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.location.modes.CameraMode;
import org.maplibre.android.location.modes.RenderMode;
import org.maplibre.android.maps.MapLibreMap;

/** Keeps the last forced location; in a tracking camera mode the map camera follows it. */
public class LocationComponent {
  private final MapLibreMap map;
  private boolean activated, enabled;
  private Location last;
  private int cameraMode = CameraMode.NONE;
  private int renderMode = RenderMode.NORMAL;

  public LocationComponent(MapLibreMap map) {
    this.map = map;
  }

  public void activateLocationComponent(LocationComponentActivationOptions options) { activated = true; }
  public void setLocationComponentEnabled(boolean on) { enabled = on; }
  public boolean isLocationComponentEnabled() { return enabled; }
  public boolean isLocationComponentActivated() { return activated; }

  /**
   * Every call here works before activation, whereas MapLibre's component throws
   * IllegalStateException until it has been activated.
   */
  public void forceLocationUpdate(Location location) {
    last = location;
    follow();
  }

  public void setCameraMode(int mode) { setCameraMode(mode, null); }

  /** The transition is instant; the listener hears it finished on the main looper. */
  public void setCameraMode(int mode, OnLocationCameraTransitionListener listener) {
    cameraMode = mode;
    follow();
    if (listener != null) {
      new Handler(Looper.getMainLooper()).post(() -> listener.onLocationCameraTransitionFinished(mode));
    }
  }

  public int getCameraMode() { return cameraMode; }
  public void setRenderMode(int mode) { renderMode = mode; }
  public int getRenderMode() { return renderMode; }

  // TRACKING and the modes above it (TRACKING_COMPASS, TRACKING_GPS, TRACKING_GPS_NORTH) follow the location.
  private void follow() {
    if (cameraMode >= CameraMode.TRACKING && last != null) {
      map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(last.getLatitude(), last.getLongitude())));
    }
  }
}
