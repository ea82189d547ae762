/*
 * Holds one route stretch: its points, length in metres, start offset in kilometres, tags and
 * warning flag.
 */
package pl.peltanor.navi.domain

data class RouteSegment(
    val coords: List<DoubleArray>,
    val lengthM: Double,
    val kmFromStart: Double,
    val tags: Map<String, String>,
    val warn: Boolean,
    val eleM: Double = Double.NaN,   // NaN = nieznane
)
