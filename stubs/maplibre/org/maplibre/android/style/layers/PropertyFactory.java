// Stand-in for MapLibre Native Android's PropertyFactory, written from the app's calls.
package org.maplibre.android.style.layers;

import java.util.Locale;
import org.maplibre.android.style.expressions.Expression;

/** Each property under its style-spec name; colour ints become "rgba(r, g, b, a)" text. */
public final class PropertyFactory {
  private PropertyFactory() {}

  /**
   * Alpha is written as Float.toString text, so an opaque colour gives 1.0; MapLibre's colour
   * helper rounds alpha to at most three decimals, giving 1.
   */
  private static String rgba(int c) {
    return String.format(Locale.US, "rgba(%d, %d, %d, %s)",
        (c >> 16) & 0xff, (c >> 8) & 0xff, c & 0xff, Float.toString(((c >>> 24) & 0xff) / 255f));
  }

  public static PropertyValue<String> lineColor(String v) { return new PropertyValue<>("line-color", v); }
  public static PropertyValue<String> lineColor(int v) { return new PropertyValue<>("line-color", rgba(v)); }
  public static PropertyValue<Expression> lineColor(Expression v) { return new PropertyValue<>("line-color", v); }
  public static PropertyValue<Float> lineWidth(Float v) { return new PropertyValue<>("line-width", v); }
  public static PropertyValue<Expression> lineWidth(Expression v) { return new PropertyValue<>("line-width", v); }
  public static PropertyValue<Float> lineOpacity(Float v) { return new PropertyValue<>("line-opacity", v); }
  public static PropertyValue<String> lineCap(String v) { return new PropertyValue<>("line-cap", v); }
  public static PropertyValue<String> lineJoin(String v) { return new PropertyValue<>("line-join", v); }

  public static PropertyValue<String> circleColor(String v) { return new PropertyValue<>("circle-color", v); }
  public static PropertyValue<String> circleColor(int v) { return new PropertyValue<>("circle-color", rgba(v)); }
  public static PropertyValue<Expression> circleColor(Expression v) { return new PropertyValue<>("circle-color", v); }
  public static PropertyValue<Float> circleRadius(Float v) { return new PropertyValue<>("circle-radius", v); }
  public static PropertyValue<Expression> circleRadius(Expression v) { return new PropertyValue<>("circle-radius", v); }
  public static PropertyValue<String> circleStrokeColor(String v) { return new PropertyValue<>("circle-stroke-color", v); }
  public static PropertyValue<String> circleStrokeColor(int v) { return new PropertyValue<>("circle-stroke-color", rgba(v)); }
  public static PropertyValue<Float> circleStrokeWidth(Float v) { return new PropertyValue<>("circle-stroke-width", v); }

  public static PropertyValue<String> fillColor(String v) { return new PropertyValue<>("fill-color", v); }
  public static PropertyValue<String> fillColor(int v) { return new PropertyValue<>("fill-color", rgba(v)); }
  public static PropertyValue<Expression> fillColor(Expression v) { return new PropertyValue<>("fill-color", v); }
  public static PropertyValue<Float> fillOpacity(Float v) { return new PropertyValue<>("fill-opacity", v); }
  public static PropertyValue<String> fillOutlineColor(String v) { return new PropertyValue<>("fill-outline-color", v); }
  public static PropertyValue<String> fillOutlineColor(int v) { return new PropertyValue<>("fill-outline-color", rgba(v)); }

  public static PropertyValue<String> iconImage(String v) { return new PropertyValue<>("icon-image", v); }
  public static PropertyValue<Expression> iconImage(Expression v) { return new PropertyValue<>("icon-image", v); }
  public static PropertyValue<Boolean> iconAllowOverlap(Boolean v) { return new PropertyValue<>("icon-allow-overlap", v); }
  public static PropertyValue<String> iconAnchor(String v) { return new PropertyValue<>("icon-anchor", v); }
}
