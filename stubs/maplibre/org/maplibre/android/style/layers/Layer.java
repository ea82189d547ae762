// Stand-in for MapLibre Native Android's Layer, written from the app's calls.
package org.maplibre.android.style.layers;

import java.util.LinkedHashMap;
import java.util.Map;

/** Keeps its id and its properties by style-spec name (nothing is drawn from them). */
public abstract class Layer {
  private final String id;
  private final Map<String, PropertyValue<?>> properties = new LinkedHashMap<>();

  protected Layer(String id, String sourceId) {
    // sourceId is dropped here, whereas MapLibre's layer keeps it.
    this.id = id;
  }

  public String getId() { return id; }

  public void setProperties(PropertyValue<?>... values) {
    for (PropertyValue<?> v : values) properties.put(v.name, v);
  }
}
