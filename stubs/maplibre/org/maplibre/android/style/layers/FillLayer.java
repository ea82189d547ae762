// Stand-in for MapLibre Native Android's FillLayer, written from the app's calls.
package org.maplibre.android.style.layers;

public class FillLayer extends Layer {
  public FillLayer(String id, String sourceId) {
    super(id, sourceId);
  }

  public FillLayer withProperties(PropertyValue<?>... values) {
    setProperties(values);
    return this;
  }
}
