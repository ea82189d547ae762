/*
 * Bundles RegionInfo entries with an unauthorized flag, optional error text and a megabyte count,
 * all defaulting to empty.
 */
package pl.peltanor.navi

data class RegionsResult(val regions: List<RegionInfo> = emptyList(),
                         val unauthorized: Boolean = false,
                         val error: String? = null,
                         val polandLiteMB: Int = 0)
