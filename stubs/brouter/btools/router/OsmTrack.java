// Stand-in for BRouter's OsmTrack, written from the app's calls (BRouterEngine.kt).
package btools.router;

import java.util.ArrayList;
import java.util.List;

/** A found track: its points and its length [m]. */
public class OsmTrack {
  public List<OsmNodeNamed> nodes = new ArrayList<>();
  public int distance;
}
