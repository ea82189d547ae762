// Stand-in for MapLibre Native Android's MapLibre, written from the app's calls.
package org.maplibre.android;

import android.content.Context;

public class MapLibre {
  private static MapLibre instance;

  private MapLibre() {}

  /**
   * The context is ignored here; MapLibre keeps it.
   */
  public static synchronized MapLibre getInstance(Context context) {
    if (instance == null) instance = new MapLibre();
    return instance;
  }
}
