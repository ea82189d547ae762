// Stand-in for MapLibre Native Android's GeoJsonSource, written from the app's calls.
package org.maplibre.android.style.sources;

/** Keeps the GeoJSON text it was given. */
public class GeoJsonSource extends Source {
  private String geoJson;

  public GeoJsonSource(String id) {
    super(id);
  }

  public GeoJsonSource(String id, String geoJson) {
    super(id);
    this.geoJson = geoJson;
  }

  /**
   * This stub only stores the text, while MapLibre passes it to the native source to parse and
   * redraw.
   */
  public void setGeoJson(String geoJson) { this.geoJson = geoJson; }
  public String getGeoJson() { return geoJson; }
}
