// Stand-in for MapLibre Native Android's SymbolLayer, written from the app's calls.
package org.maplibre.android.style.layers;

import org.maplibre.android.style.expressions.Expression;

public class SymbolLayer extends Layer {
  public SymbolLayer(String id, String sourceId) {
    super(id, sourceId);
  }

  public SymbolLayer setFilter(Expression filter) {
    this.filter = filter;
    return this;
  }

  public SymbolLayer withProperties(PropertyValue<?>... values) {
    setProperties(values);
    return this;
  }
}
