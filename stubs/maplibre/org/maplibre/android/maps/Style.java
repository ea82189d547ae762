// Stand-in for MapLibre Native Android's Style, written from the app's calls.
package org.maplibre.android.maps;

import android.graphics.Bitmap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.maplibre.android.style.layers.CircleLayer;
import org.maplibre.android.style.layers.FillLayer;
import org.maplibre.android.style.layers.Layer;
import org.maplibre.android.style.layers.LineLayer;
import org.maplibre.android.style.layers.SymbolLayer;
import org.maplibre.android.style.sources.GeoJsonSource;
import org.maplibre.android.style.sources.Source;
import org.maplibre.android.style.sources.VectorSource;

/** Keeps sources, layers (in drawing order) and images by id; the style JSON's own ones included. */
public class Style {
  private final String json;
  private final Map<String, Source> sources = new LinkedHashMap<>();
  private final List<Layer> layers = new ArrayList<>();
  private final Map<String, Bitmap> images = new HashMap<>();
  boolean fullyLoaded;

  /**
   * The JSON is parsed at once on the caller's thread, and bad JSON throws here, where MapLibre
   * reports a failed map load instead.
   */
  Style(Builder builder) {
    json = builder.json;
    if (json == null) return;
    try {
      JSONObject style = new JSONObject(json);
      JSONObject src = style.optJSONObject("sources");
      if (src != null) {
        for (Iterator<String> ids = src.keys(); ids.hasNext(); ) {
          String id = ids.next();
          addSource(parseSource(id, src.getJSONObject(id)));
        }
      }
      JSONArray lays = style.optJSONArray("layers");
      if (lays != null) {
        for (int i = 0; i < lays.length(); i++) addLayer(parseLayer(lays.getJSONObject(i)));
      }
    } catch (JSONException e) {
      throw new IllegalArgumentException("Style JSON: " + e.getMessage(), e);
    }
  }

  private static Source parseSource(String id, JSONObject s) throws JSONException {
    switch (s.optString("type")) {
      case "geojson": return new GeoJsonSource(id, s.has("data") ? s.get("data").toString() : null);
      case "vector": return new VectorSource(id, s.optString("url", null));
      default: return new Source(id) {};
    }
  }

  private static Layer parseLayer(JSONObject l) throws JSONException {
    String id = l.getString("id");
    String source = l.optString("source", null);
    Layer layer;
    switch (l.optString("type")) {
      case "line": layer = new LineLayer(id, source); break;
      case "fill": layer = new FillLayer(id, source); break;
      case "circle": layer = new CircleLayer(id, source); break;
      case "symbol": layer = new SymbolLayer(id, source); break;
      default: layer = new Layer(id, source) {};
    }
    return layer;
  }

  public String getJson() { return json; }

  /**
   * A duplicate id silently replaces the old source, where MapLibre throws
   * CannotAddSourceException.
   */
  public void addSource(Source source) { sources.put(source.getId(), source); }
  public Source getSource(String id) { return sources.get(id); }
  @SuppressWarnings("unchecked")
  public <T extends Source> T getSourceAs(String id) { return (T) sources.get(id); }
  public boolean removeSource(String id) { return sources.remove(id) != null; }

  /**
   * A duplicate id is appended as a second layer, where MapLibre throws CannotAddLayerException.
   */
  public void addLayer(Layer layer) { layers.add(layer); }

  /** A missing neighbour id puts the layer on top. */
  public void addLayerBelow(Layer layer, String below) {
    // MapLibre throws when the neighbour layer is not found, rather than putting the layer on top.
    int i = layers.indexOf(getLayer(below));
    layers.add(i >= 0 ? i : layers.size(), layer);
  }

  public void addLayerAbove(Layer layer, String above) {
    int i = layers.indexOf(getLayer(above));
    layers.add(i >= 0 ? i + 1 : layers.size(), layer);
  }

  public Layer getLayer(String id) {
    for (Layer l : layers) if (l.getId().equals(id)) return l;
    return null;
  }

  public boolean removeLayer(String id) { return layers.remove(getLayer(id)); }

  public void addImage(String id, Bitmap image) { images.put(id, image); }
  public Bitmap getImage(String id) { return images.get(id); }

  public interface OnStyleLoaded {
    void onStyleLoaded(Style style);
  }

  public static class Builder {
    private String json;

    public Builder fromJson(String json) { this.json = json; return this; }
    public String getJson() { return json; }
  }
}
