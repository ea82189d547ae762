package pl.peltanor.navi.domain

/** Punkt geograficzny (stopnie WGS84). */
data class GeoPoint(val lat: Double, val lon: Double)
