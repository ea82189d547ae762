// Stand-in for BRouter's RoutingContext, written from the app's calls (BRouterEngine.kt).
package btools.router;

import java.util.List;

/** Routing settings set by the app. */
public class RoutingContext {
  public String localFunction;
  public int turnInstructionMode;
  public int memoryclass = 64;
  public List<OsmNodeNamed> nogopoints;
  /** Round trip: distance of the loop's points from the start [m] and their count. */
  public int roundTripDistance = 2000;
  public int roundTripPoints = 5;
}
