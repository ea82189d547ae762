// Stand-in for MapLibre Native Android's Layer, written from the app's calls.
package org.maplibre.android.style.layers;

import java.util.LinkedHashMap;
import java.util.Map;
import org.maplibre.android.style.expressions.Expression;

/** Keeps its properties by style-spec name, its filter and zoom range. */
public abstract class Layer {
  private final String id;
  private final String sourceId;
  private final Map<String, PropertyValue<?>> properties = new LinkedHashMap<>();
  private float minZoom = 0, maxZoom = 24;
  protected Expression filter;

  protected Layer(String id, String sourceId) {
    this.id = id;
    this.sourceId = sourceId;
  }

  public String getId() { return id; }
  public String getSourceId() { return sourceId; }
  public Expression getFilter() { return filter; }

  public void setProperties(PropertyValue<?>... values) {
    for (PropertyValue<?> v : values) properties.put(v.name, v);
  }

  public PropertyValue<?> getProperty(String name) { return properties.get(name); }

  @SuppressWarnings("unchecked")
  public PropertyValue<String> getVisibility() {
    PropertyValue<?> v = properties.get("visibility");
    return v != null ? (PropertyValue<String>) v : new PropertyValue<>("visibility", Property.VISIBLE);
  }

  public float getMinZoom() { return minZoom; }
  public void setMinZoom(float zoom) { minZoom = zoom; }
  public float getMaxZoom() { return maxZoom; }
  public void setMaxZoom(float zoom) { maxZoom = zoom; }
}
