// Stand-in for MapLibre Native Android's VectorSource, written from the app's calls.
package org.maplibre.android.style.sources;

public class VectorSource extends Source {
  private final String uri;

  public VectorSource(String id, String uri) {
    super(id);
    this.uri = uri;
  }

  public String getUri() { return uri; }
}
