// Stand-in for MapLibre Native Android's RenderMode, written from the app's calls.
package org.maplibre.android.location.modes;

public final class RenderMode {
  public static final int NORMAL = 18;
  public static final int COMPASS = 4;
  public static final int GPS = 8;

  private RenderMode() {}
}
