// Stand-in for BRouter's RoutingEngine, written from the app's calls (BRouterEngine.kt).
package btools.router;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Straight-line router: the track joins the waypoints with straight lines, a point every ~25 m (dense like road geometry, as LoopQuality expects).
 * Engine mode 4 (round trip) goes from the start round a polygon of roundTripPoints points at
 * roundTripDistance from the start, and back. Segment files, profile and nogos are not read.
 */
public class RoutingEngine {
  private final List<OsmNodeNamed> waypoints;
  private final RoutingContext rc;
  private final int engineMode;
  private OsmTrack foundTrack;
  private String errorMessage;

  public RoutingEngine(String outfileBase, String logfileBase, File segmentDir,
                       List<OsmNodeNamed> waypoints, RoutingContext rc) {
    this(outfileBase, logfileBase, segmentDir, waypoints, rc, 0);
  }

  public RoutingEngine(String outfileBase, String logfileBase, File segmentDir,
                       List<OsmNodeNamed> waypoints, RoutingContext rc, int engineMode) {
    this.waypoints = waypoints;
    this.rc = rc;
    this.engineMode = engineMode;
  }

  /**
   * maxRunningTime is ignored here; BRouter ends a search that runs longer with a timeout error.
   */
  public void doRun(long maxRunningTime) {
    List<OsmNodeNamed> pts = engineMode == 4 ? roundTrip(waypoints.get(0)) : waypoints;
    OsmTrack t = new OsmTrack();
    t.nodes.add(pts.get(0));
    double total = 0;
    for (int i = 1; i < pts.size(); i++) {
      OsmNodeNamed a = pts.get(i - 1), b = pts.get(i);
      double d = dist(a, b);
      if (d == 0) continue;
      total += d;
      int n = (int) Math.ceil(d / 25.0);
      for (int k = 1; k <= n; k++) {
        OsmNodeNamed p = new OsmNodeNamed();
        p.ilon = a.ilon + (int) Math.round((b.ilon - (double) a.ilon) * k / n);
        p.ilat = a.ilat + (int) Math.round((b.ilat - (double) a.ilat) * k / n);
        t.nodes.add(p);
      }
    }
    t.distance = (int) Math.round(total);
    if (t.nodes.size() < 2) errorMessage = "no track found";
    else foundTrack = t;
  }

  public OsmTrack getFoundTrack() {
    return foundTrack;
  }

  public String getErrorMessage() {
    return errorMessage;
  }

  /** Start, the polygon's points (evenly round the start, the first in a random direction, as no start direction is given), start. */
  private List<OsmNodeNamed> roundTrip(OsmNodeNamed start) {
    List<OsmNodeNamed> pts = new ArrayList<>();
    double first = Math.random() * 2 * Math.PI;
    pts.add(start);
    double lat = (start.ilat - 90000000) / 1e6;
    double r = rc.roundTripDistance / 111195.0;  // degrees of latitude
    for (int k = 0; k < rc.roundTripPoints; k++) {
      double a = first + 2 * Math.PI * k / rc.roundTripPoints;
      OsmNodeNamed p = new OsmNodeNamed();
      p.ilat = start.ilat + (int) Math.round(r * Math.cos(a) * 1e6);
      p.ilon = start.ilon + (int) Math.round(r * Math.sin(a) / Math.cos(Math.toRadians(lat)) * 1e6);
      pts.add(p);
    }
    pts.add(start);
    return pts;
  }

  /** Haversine distance [m]. */
  static double dist(OsmNodeNamed a, OsmNodeNamed b) {
    double lat1 = Math.toRadians((a.ilat - 90000000) / 1e6), lat2 = Math.toRadians((b.ilat - 90000000) / 1e6);
    double dLat = lat2 - lat1, dLon = Math.toRadians((b.ilon - a.ilon) / 1e6);
    double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
        + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
    return 6371000.0 * 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
  }
}
