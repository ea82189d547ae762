// Stand-in for MapLibre Native Android's LatLngBounds, written from the app's calls.
package org.maplibre.android.geometry;

import java.util.List;

public class LatLngBounds {
  public final double latitudeNorth;
  public final double longitudeEast;
  public final double latitudeSouth;
  public final double longitudeWest;

  private LatLngBounds(double north, double east, double south, double west) {
    latitudeNorth = north;
    longitudeEast = east;
    latitudeSouth = south;
    longitudeWest = west;
  }

  public static LatLngBounds from(double latNorth, double lonEast, double latSouth, double lonWest) {
    return new LatLngBounds(latNorth, lonEast, latSouth, lonWest);
  }

  public boolean contains(LatLng p) {
    return p.getLatitude() <= latitudeNorth && p.getLatitude() >= latitudeSouth
        && p.getLongitude() <= longitudeEast && p.getLongitude() >= longitudeWest;
  }

  @Override
  public String toString() {
    return "N:" + latitudeNorth + "; E:" + longitudeEast + "; S:" + latitudeSouth + "; W:" + longitudeWest;
  }

  /** Smallest box around the included points (a single point gives a degenerate box). */
  public static class Builder {
    private double north = -90, east = -180, south = 90, west = 180;

    public Builder include(LatLng p) {
      north = Math.max(north, p.getLatitude());
      south = Math.min(south, p.getLatitude());
      east = Math.max(east, p.getLongitude());
      west = Math.min(west, p.getLongitude());
      return this;
    }

    public Builder includes(List<LatLng> points) {
      for (LatLng p : points) include(p);
      return this;
    }

    /**
     * With fewer than two included points this stub still returns a box, and with none north is
     * -90 and south is 90, whereas MapLibre's build throws InvalidLatLngBoundsException.
     */
    public LatLngBounds build() {
      return new LatLngBounds(north, east, south, west);
    }
  }
}
