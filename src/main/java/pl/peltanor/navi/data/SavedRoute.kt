/*
 * Route record whose points are each a [lat, lon] pair.
 */
package pl.peltanor.navi.data

data class SavedRoute(
    val id: String,
    val name: String,
    val createdAt: Long,
    val points: List<DoubleArray>,   // [lat, lon]
    val biasPct: Int
)
