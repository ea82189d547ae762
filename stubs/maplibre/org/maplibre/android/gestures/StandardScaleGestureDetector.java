// Stand-in for MapLibre Native Android's StandardScaleGestureDetector, written from the app's calls.
package org.maplibre.android.gestures;

import android.content.Context;

public class StandardScaleGestureDetector {
  public StandardScaleGestureDetector(Context context) {}
}
