/*
 * Holds one group member's id, name and position as a value.
 */
package pl.peltanor.navi.domain

data class Rider(val id: String, val name: String, val pos: GeoPoint)
