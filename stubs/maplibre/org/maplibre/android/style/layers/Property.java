// Stand-in for MapLibre Native Android's Property, written from the app's calls.
package org.maplibre.android.style.layers;

public final class Property {
  public static final String LINE_CAP_ROUND = "round";
  public static final String LINE_JOIN_ROUND = "round";
  public static final String ICON_ANCHOR_BOTTOM = "bottom";

  private Property() {}
}
