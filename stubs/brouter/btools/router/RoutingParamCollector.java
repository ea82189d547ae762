// Stand-in for BRouter's RoutingParamCollector, written from the app's calls (BRouterEngine.kt).
package btools.router;

import java.util.Map;

public class RoutingParamCollector {
  /** Keeps the profile parameters in the context (the straight-line router does not use them). */
  public void setProfileParams(RoutingContext rctx, Map<String, String> params) {
    rctx.profileParams = params;
  }
}
