// Stand-in for MapLibre Native Android's MapView, written from the app's calls.
package org.maplibre.android.maps;

import android.content.Context;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import org.maplibre.android.geometry.LatLng;

/** Draws nothing; turns taps and long presses into map clicks at the touched point. */
public class MapView extends FrameLayout {
  private final MapLibreMap map = new MapLibreMap(this);
  private final GestureDetector gestures;

  public MapView(Context context) {
    this(context, null);
  }

  public MapView(Context context, AttributeSet attrs) {
    super(context, attrs);
    // Only taps and long presses are detected; MapLibre's view also pans, zooms and rotates on
    // touch.
    gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
      @Override
      public boolean onDown(MotionEvent e) { return true; }

      @Override
      public boolean onSingleTapUp(MotionEvent e) { return map.performClick(at(e)); }

      @Override
      public void onLongPress(MotionEvent e) { map.performLongClick(at(e)); }
    });
  }

  private LatLng at(MotionEvent e) {
    return map.getProjection().fromScreenLocation(new PointF(e.getX(), e.getY()));
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    return gestures.onTouchEvent(event);
  }

  public void getMapAsync(OnMapReadyCallback callback) {
    new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
  }

  /**
   * These are empty, unlike MapLibre, which starts, pauses and frees its renderer through them.
   */
  public void onCreate(Bundle savedInstanceState) {}
  public void onStart() {}
  public void onResume() {}
  public void onPause() {}
  public void onStop() {}
  public void onDestroy() {}
  public void onLowMemory() {}
  public void onSaveInstanceState(Bundle outState) {}
}
