/*
 * Describes one region: id, name, storage keys for its files, size in megabytes and optional
 * extras.
 */
package pl.peltanor.navi

data class RegionInfo(
    val id: String,
    val name: String,
    val pmtilesKey: String,
    val rd5Keys: List<String>,
    val sizeMB: Int,
    val placesKey: String? = null,
    val lasyKey: String? = null,
    val lasyMetaKey: String? = null,
    val bbox: DoubleArray? = null
)
