// Stand-in for BRouter's OsmNodeNamed, written from the app's calls (BRouterEngine.kt).
package btools.router;

/** A named point; coordinates in micro-degrees shifted by +180 (lon) and +90 (lat). */
public class OsmNodeNamed {
  public int ilon;
  public int ilat;
  public String name;
  public boolean isNogo;
  public double nogoWeight;
}
