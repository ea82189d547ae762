// Stand-in for MapLibre Native Android's OnMapReadyCallback, written from the app's calls.
package org.maplibre.android.maps;

public interface OnMapReadyCallback {
  void onMapReady(MapLibreMap map);
}
