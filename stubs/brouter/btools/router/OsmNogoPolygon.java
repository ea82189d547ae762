// Stand-in for BRouter's OsmNogoPolygon, written from the app's calls (BRouterEngine.kt).
package btools.router;

import java.util.ArrayList;
import java.util.List;

/** A nogo polygon; kept, but the straight-line router does not avoid it. */
public class OsmNogoPolygon extends OsmNodeNamed {
  public final boolean isClosed;
  public final List<int[]> points = new ArrayList<>();

  public OsmNogoPolygon(boolean closed) {
    isClosed = closed;
  }

  public void addVertex(int lon, int lat) {
    points.add(new int[] {lon, lat});
  }

  /** Centre of the polygon's bounding box (the nogo point's own position). */
  public void calcBoundingCircle() {
    // Only the centre is set; BRouter also sets a radius.
    long minX = Long.MAX_VALUE, maxX = Long.MIN_VALUE, minY = Long.MAX_VALUE, maxY = Long.MIN_VALUE;
    for (int[] p : points) {
      minX = Math.min(minX, p[0]); maxX = Math.max(maxX, p[0]);
      minY = Math.min(minY, p[1]); maxY = Math.max(maxY, p[1]);
    }
    ilon = (int) ((minX + maxX) / 2);
    ilat = (int) ((minY + maxY) / 2);
  }
}
