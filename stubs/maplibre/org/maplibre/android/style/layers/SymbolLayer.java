// Stand-in for MapLibre Native Android's SymbolLayer, written from the app's calls.
package org.maplibre.android.style.layers;

public class SymbolLayer extends Layer {
  public SymbolLayer(String id, String sourceId) {
    super(id, sourceId);
  }

  public SymbolLayer withProperties(PropertyValue<?>... values) {
    setProperties(values);
    return this;
  }
}
