/*
 * Describes a flagged stretch of route by start kilometre, length, reason and bounding points.
 */
package pl.peltanor.navi.domain

data class WarnGroup(
    val fromKm: Double,
    val lengthKm: Double,
    val reason: String,
    val bounds: List<DoubleArray>,
)
