// Stand-in for MapLibre Native Android's Source, written from the app's calls.
package org.maplibre.android.style.sources;

public abstract class Source {
  private final String id;

  protected Source(String id) {
    this.id = id;
  }

  public String getId() { return id; }
}
