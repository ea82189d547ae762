package pl.peltanor.navi.data

/** Jedna ocena drogi/miejsca zapisana przez RatingStore. */
data class Rating(
    val lat: Double,
    val lon: Double,
    val type: String,
    val score: Int?,
    val createdAt: Long,
    val tags: Map<String, String>? = null,
    val segLengthM: Double? = null,
    val segKmFromStart: Double? = null,
    val segWarn: Boolean? = null,
    val segCls: String? = null,
    val speedKmh: Int,
    val accuracyM: Int,
    val note: String? = null,
)
