// Stand-in for MapLibre Native Android's LatLng, written from the app's calls.
package org.maplibre.android.geometry;

public class LatLng {
  private double latitude;
  private double longitude;

  public LatLng() {}

  public LatLng(double latitude, double longitude) {
    this.latitude = latitude;
    this.longitude = longitude;
  }

  public double getLatitude() { return latitude; }
  public double getLongitude() { return longitude; }
  /**
   * The constructor and setters store any value here, unlike MapLibre's LatLng, which throws
   * IllegalArgumentException for NaN or a latitude outside ±90.
   */
  public void setLatitude(double latitude) { this.latitude = latitude; }
  public void setLongitude(double longitude) { this.longitude = longitude; }

  /** Great-circle distance in metres (haversine, earth radius 6378137 m). */
  public double distanceTo(LatLng other) {
    double dLat = Math.toRadians(other.latitude - latitude);
    double dLon = Math.toRadians(other.longitude - longitude);
    double a = Math.pow(Math.sin(dLat / 2), 2)
        + Math.cos(Math.toRadians(latitude)) * Math.cos(Math.toRadians(other.latitude)) * Math.pow(Math.sin(dLon / 2), 2);
    return 2 * 6378137.0 * Math.asin(Math.min(1.0, Math.sqrt(a)));
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof LatLng && ((LatLng) o).latitude == latitude && ((LatLng) o).longitude == longitude;
  }

  @Override
  public int hashCode() { return Double.hashCode(latitude) * 31 + Double.hashCode(longitude); }

  @Override
  public String toString() { return "LatLng [latitude=" + latitude + ", longitude=" + longitude + "]"; }
}
