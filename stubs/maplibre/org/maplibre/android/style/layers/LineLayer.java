// Stand-in for MapLibre Native Android's LineLayer, written from the app's calls.
package org.maplibre.android.style.layers;

public class LineLayer extends Layer {
  public LineLayer(String id, String sourceId) {
    super(id, sourceId);
  }

  public LineLayer withProperties(PropertyValue<?>... values) {
    setProperties(values);
    return this;
  }
}
