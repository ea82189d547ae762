/*
 * Callers list the available profile names, then route waypoints under a chosen profile from a
 * coroutine.
 */
package pl.peltanor.navi.domain

/** Kontrakt silnika trasowania. */
interface RoutingEngine {
    fun availableProfiles(): List<String>
    suspend fun route(
        waypoints: List<GeoPoint>,
        profile: RouteProfile,
        urgent: Boolean = false,
    ): RouteResult
}
