// Stand-in for MapLibre Native Android's CameraUpdate, written from the app's calls.
package org.maplibre.android.camera;

import org.maplibre.android.maps.MapLibreMap;

public interface CameraUpdate {
  CameraPosition getCameraPosition(MapLibreMap map);
}
