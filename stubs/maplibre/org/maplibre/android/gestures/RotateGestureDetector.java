// Stand-in for MapLibre Native Android's RotateGestureDetector, written from the app's calls.
package org.maplibre.android.gestures;

import android.content.Context;

public class RotateGestureDetector {
  public RotateGestureDetector(Context context) {}
}
