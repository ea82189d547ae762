// Stand-in for MapLibre Native Android's MapLibreMap, written from the app's calls.
package org.maplibre.android.maps;

import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.List;
import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.camera.CameraUpdate;
import org.maplibre.android.camera.CameraUpdateFactory;
import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.geometry.LatLngBounds;
import org.maplibre.android.gestures.MoveGestureDetector;
import org.maplibre.android.gestures.RotateGestureDetector;
import org.maplibre.android.gestures.StandardScaleGestureDetector;
import org.maplibre.android.location.LocationComponent;

/** Camera state, style and listeners; camera changes apply at once, animations included. */
public class MapLibreMap {
  private final MapView view;
  private final Handler main = new Handler(Looper.getMainLooper());
  private final Projection projection = new Projection(this);
  private final LocationComponent locationComponent = new LocationComponent(this);
  private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 0, 0, 0, null);
  private static final double MIN_ZOOM = 0, MAX_ZOOM = 25.5;
  private Style style;
  private final List<Style.OnStyleLoaded> styleWaiters = new ArrayList<>();

  private final List<OnCameraMoveListener> moveListeners = new ArrayList<>();
  private final List<OnCameraIdleListener> idleListeners = new ArrayList<>();
  private final List<OnMapClickListener> clickListeners = new ArrayList<>();
  private final List<OnMapLongClickListener> longClickListeners = new ArrayList<>();
  /**
   * Gesture listeners are stored but never called, since this stub runs no pan, rotate or scale
   * gestures; MapLibre calls them while the user drags, twists or pinches the map.
   */
  private final List<OnMoveListener> gestureMoveListeners = new ArrayList<>();
  private final List<OnRotateListener> rotateListeners = new ArrayList<>();
  private final List<OnScaleListener> scaleListeners = new ArrayList<>();

  MapLibreMap(MapView view) {
    this.view = view;
  }

  /** View size in px; 1080x1920 while the view is not laid out. */
  int viewWidth() { return view.getWidth() > 0 ? view.getWidth() : 1080; }
  int viewHeight() { return view.getHeight() > 0 ? view.getHeight() : 1920; }

  // --- style ---

  public void setStyle(Style.Builder builder) { setStyle(builder, null); }

  public void setStyle(Style.Builder builder, Style.OnStyleLoaded loaded) {
    Style s = new Style(builder);
    style = s;
    main.post(() -> {
      if (style != s) return; // replaced by a later setStyle
      s.fullyLoaded = true;
      if (loaded != null) loaded.onStyleLoaded(s);
      for (Style.OnStyleLoaded w : new ArrayList<>(styleWaiters)) w.onStyleLoaded(s);
      styleWaiters.clear();
    });
  }

  /** The style once loaded, else null. */
  public Style getStyle() { return style != null && style.fullyLoaded ? style : null; }

  public void getStyle(Style.OnStyleLoaded callback) {
    if (getStyle() != null) callback.onStyleLoaded(style);
    else styleWaiters.add(callback);
  }

  // --- camera ---

  public CameraPosition getCameraPosition() { return camera; }

  public void moveCamera(CameraUpdate update) {
    CameraPosition p = update.getCameraPosition(this);
    double zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, p.zoom));
    camera = new CameraPosition(p.target, zoom, p.tilt, p.bearing, p.padding);
    for (OnCameraMoveListener l : new ArrayList<>(moveListeners)) l.onCameraMove();
    for (OnCameraIdleListener l : new ArrayList<>(idleListeners)) l.onCameraIdle();
  }

  /**
   * Both animateCamera overloads and both easeCamera overloads jump at once and ignore durationMs,
   * where MapLibre moves the camera over that time.
   */
  public void animateCamera(CameraUpdate update) { moveCamera(update); }
  public void animateCamera(CameraUpdate update, int durationMs) { moveCamera(update); }
  public void easeCamera(CameraUpdate update) { moveCamera(update); }
  public void easeCamera(CameraUpdate update, int durationMs) { moveCamera(update); }

  /** Centre and zoom that fit the bounds into the view minus padding (left, top, right, bottom). */
  public CameraPosition getCameraForLatLngBounds(LatLngBounds b, int[] padding) {
    double west = Projection.mercatorX(b.longitudeWest), east = Projection.mercatorX(b.longitudeEast);
    double north = Projection.mercatorY(b.latitudeNorth), south = Projection.mercatorY(b.latitudeSouth);
    double w = viewWidth() - padding[0] - padding[2];
    double h = viewHeight() - padding[1] - padding[3];
    double scale = Math.min(w / ((east - west) * 512), h / ((south - north) * 512));
    double zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, Math.log(scale) / Math.log(2)));
    // The bounds' centre goes to the centre of the padded area.
    double ws = Projection.worldSize(zoom);
    double x = (west + east) / 2 - (padding[0] - padding[2]) / 2.0 / ws;
    double y = (north + south) / 2 - (padding[1] - padding[3]) / 2.0 / ws;
    LatLng target = new LatLng(Projection.latitude(y), Projection.longitude(x));
    return new CameraPosition(target, zoom, camera.tilt, camera.bearing, camera.padding);
  }

  public Projection getProjection() { return projection; }
  public LocationComponent getLocationComponent() { return locationComponent; }

  // --- listeners ---

  public void addOnCameraMoveListener(OnCameraMoveListener l) { moveListeners.add(l); }
  public void addOnCameraIdleListener(OnCameraIdleListener l) { idleListeners.add(l); }
  public void addOnMapClickListener(OnMapClickListener l) { clickListeners.add(l); }
  public void addOnMapLongClickListener(OnMapLongClickListener l) { longClickListeners.add(l); }
  public void addOnMoveListener(OnMoveListener l) { gestureMoveListeners.add(l); }
  public void addOnRotateListener(OnRotateListener l) { rotateListeners.add(l); }
  public void addOnScaleListener(OnScaleListener l) { scaleListeners.add(l); }

  /** A tap at the point: listeners in order until one consumes it. */
  public boolean performClick(LatLng point) {
    for (OnMapClickListener l : new ArrayList<>(clickListeners)) if (l.onMapClick(point)) return true;
    return false;
  }

  public boolean performLongClick(LatLng point) {
    for (OnMapLongClickListener l : new ArrayList<>(longClickListeners)) if (l.onMapLongClick(point)) return true;
    return false;
  }

  public interface OnCameraMoveListener { void onCameraMove(); }
  public interface OnCameraIdleListener { void onCameraIdle(); }
  public interface OnMapClickListener { boolean onMapClick(LatLng point); }
  public interface OnMapLongClickListener { boolean onMapLongClick(LatLng point); }

  public interface OnMoveListener {
    void onMoveBegin(MoveGestureDetector detector);
    void onMove(MoveGestureDetector detector);
    void onMoveEnd(MoveGestureDetector detector);
  }

  public interface OnRotateListener {
    void onRotateBegin(RotateGestureDetector detector);
    void onRotate(RotateGestureDetector detector);
    void onRotateEnd(RotateGestureDetector detector);
  }

  public interface OnScaleListener {
    void onScaleBegin(StandardScaleGestureDetector detector);
    void onScale(StandardScaleGestureDetector detector);
    void onScaleEnd(StandardScaleGestureDetector detector);
  }
}
