// Stand-in for MapLibre Native Android's UiSettings, written from the app's calls.
package org.maplibre.android.maps;

public class UiSettings {
  private boolean compassEnabled = true, logoEnabled = true, attributionEnabled = true;
  private boolean rotateGesturesEnabled = true, tiltGesturesEnabled = true;
  private final int[] compassMargins = new int[4];
  private final int[] attributionMargins = new int[4];

  public void setCompassEnabled(boolean on) { compassEnabled = on; }
  public boolean isCompassEnabled() { return compassEnabled; }
  public void setLogoEnabled(boolean on) { logoEnabled = on; }
  public boolean isLogoEnabled() { return logoEnabled; }
  public void setAttributionEnabled(boolean on) { attributionEnabled = on; }
  public boolean isAttributionEnabled() { return attributionEnabled; }
  public void setRotateGesturesEnabled(boolean on) { rotateGesturesEnabled = on; }
  public boolean isRotateGesturesEnabled() { return rotateGesturesEnabled; }
  public void setTiltGesturesEnabled(boolean on) { tiltGesturesEnabled = on; }
  public boolean isTiltGesturesEnabled() { return tiltGesturesEnabled; }

  public void setCompassMargins(int left, int top, int right, int bottom) {
    set(compassMargins, left, top, right, bottom);
  }

  public void setAttributionMargins(int left, int top, int right, int bottom) {
    set(attributionMargins, left, top, right, bottom);
  }

  public int getCompassMarginLeft() { return compassMargins[0]; }
  public int getCompassMarginTop() { return compassMargins[1]; }
  public int getCompassMarginRight() { return compassMargins[2]; }
  public int getCompassMarginBottom() { return compassMargins[3]; }
  public int getAttributionMarginLeft() { return attributionMargins[0]; }
  public int getAttributionMarginTop() { return attributionMargins[1]; }
  public int getAttributionMarginRight() { return attributionMargins[2]; }
  public int getAttributionMarginBottom() { return attributionMargins[3]; }

  private static void set(int[] m, int left, int top, int right, int bottom) {
    m[0] = left; m[1] = top; m[2] = right; m[3] = bottom;
  }
}
