// Stand-in for BRouter's FormatJson, written from the app's calls (BRouterEngine.kt).
package btools.router;

import java.util.List;

/**
 * The track as GeoJSON: a FeatureCollection with one LineString feature whose properties hold
 * "track-length" (m, string), "messages" (header row, then one row per piece: lon/lat in integer
 * micro-degrees, elevation, distance [m], way tags) and "voicehints" ([index, command, exit,
 * distance to the next hint, angle] at each turn of more than 30°).
 */
public class FormatJson {
  public FormatJson(RoutingContext rc) {
  }

  public String format(OsmTrack t) {
    List<OsmNodeNamed> n = t.nodes;
    StringBuilder coords = new StringBuilder();
    // BRouter's rows carry more columns, such as costs and node tags; this stub writes only these
    // five.
    StringBuilder msgs = new StringBuilder("[\"Longitude\",\"Latitude\",\"Elevation\",\"Distance\",\"WayTags\"]");
    double[] cum = new double[n.size()];
    for (int i = 0; i < n.size(); i++) {
      int lon = n.get(i).ilon - 180000000, lat = n.get(i).ilat - 90000000;
      coords.append(i > 0 ? "," : "").append('[').append(lon / 1e6).append(',').append(lat / 1e6).append(']');
      if (i == 0) continue;
      double d = RoutingEngine.dist(n.get(i - 1), n.get(i));
      cum[i] = cum[i - 1] + d;
      // Elevation is always 0 and tags always highway=road here.
      msgs.append(",[\"").append(lon).append("\",\"").append(lat).append("\",\"0\",\"")
          .append(Math.round(d)).append("\",\"highway=road\"]");
    }
    StringBuilder hints = new StringBuilder();
    int last = -1;
    int lastCmd = 0;
    double lastAngle = 0;
    for (int i = 1; i + 1 < n.size(); i++) {
      double turn = bearing(n.get(i), n.get(i + 1)) - bearing(n.get(i - 1), n.get(i));
      turn = (turn + 540) % 360 - 180;  // -180..180, negative = left
      if (Math.abs(turn) <= 30) continue;
      if (last >= 0) hint(hints, last, lastCmd, cum[i] - cum[last], lastAngle);
      last = i;
      lastCmd = turn < 0 ? (turn < -135 ? 4 : 2) : (turn > 135 ? 7 : 5);
      lastAngle = turn;
    }
    if (last >= 0) hint(hints, last, lastCmd, cum[n.size() - 1] - cum[last], lastAngle);
    return "{\"type\":\"FeatureCollection\",\"features\":[{\"type\":\"Feature\",\"properties\":{"
        + "\"track-length\":\"" + t.distance + "\",\"messages\":[" + msgs + "],\"voicehints\":[" + hints + "]},"
        + "\"geometry\":{\"type\":\"LineString\",\"coordinates\":[" + coords + "]}}]}";
  }

  private static void hint(StringBuilder sb, int idx, int cmd, double dist, double angle) {
    sb.append(sb.length() > 0 ? "," : "").append('[').append(idx).append(',').append(cmd)
        .append(",0,").append(Math.round(dist)).append(',').append(Math.round(angle)).append(']');
  }

  /** Bearing from a to b [degrees, clockwise from north]. */
  private static double bearing(OsmNodeNamed a, OsmNodeNamed b) {
    double cos = Math.cos(Math.toRadians((a.ilat - 90000000) / 1e6));
    return Math.toDegrees(Math.atan2((b.ilon - a.ilon) * cos, b.ilat - a.ilat));
  }
}
