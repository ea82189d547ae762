package pl.peltanor.navi.domain

/** Wynik wyznaczania trasy. */
data class RouteResult(
    val geoJson: String,        // GeoJSON trasy
    val distanceM: Double,      // łączny dystans [m]
    val durationS: Double,      // szacowany czas [s]
    val unpavedPct: Int = 0,    // % dystansu po nawierzchniach nieutwardzonych
    val pavedPct: Int = 0,      // % dystansu po utwardzonych
    val warnKm: Double = 0.0,   // dystans z ostrzeżeniami [km]
    val voiceHints: List<VoiceHint> = emptyList(),
    val segments: List<RouteSegment> = emptyList(),
    val offline: Boolean = false, // true = trasa wyznaczona offline
)
