// Stand-in for BRouter's RoutingParamCollector, written from the app's calls (BRouterEngine.kt).
package btools.router;

import java.util.Map;

public class RoutingParamCollector {
  /** The straight-line router has no use for the profile parameters. */
  public void setProfileParams(RoutingContext rctx, Map<String, String> params) {}
}
