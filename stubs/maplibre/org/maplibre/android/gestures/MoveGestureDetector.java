// Stand-in for MapLibre Native Android's MoveGestureDetector, written from the app's calls.
package org.maplibre.android.gestures;

import android.content.Context;

public class MoveGestureDetector {
  public MoveGestureDetector(Context context) {}
}
