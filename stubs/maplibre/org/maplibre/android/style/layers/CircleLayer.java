// Stand-in for MapLibre Native Android's CircleLayer, written from the app's calls.
package org.maplibre.android.style.layers;

import org.maplibre.android.style.expressions.Expression;

public class CircleLayer extends Layer {
  public CircleLayer(String id, String sourceId) {
    super(id, sourceId);
  }

  public CircleLayer setFilter(Expression filter) {
    this.filter = filter;
    return this;
  }

  public CircleLayer withProperties(PropertyValue<?>... values) {
    setProperties(values);
    return this;
  }
}
