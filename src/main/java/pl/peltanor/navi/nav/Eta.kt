package pl.peltanor.navi.nav

import android.content.Context

import pl.peltanor.navi.Prefs
import pl.peltanor.navi.domain.RouteSegment
import pl.peltanor.navi.routing.SurfaceText

/**
 * Szacowanie czasu pozostałego wzdłuż trasy na podstawie klasy nawierzchni
 * odcinków i prędkości przypisanej do tej klasy.
 */
object Eta {

    /** Domyślne prędkości ruchu po klasie nawierzchni, km/h. */
    fun defaultKmh(cls: String): Double = when (cls) {
        "teren" -> 11.0
        "szuter" -> 24.0
        else -> 48.0
    }

    /** Prędkość dla klasy: zapamiętana w preferencjach albo domyślna. */
    fun kmh(ctx: Context, cls: String): Double =
        Prefs.learnedSpeedKmh(ctx, cls) ?: defaultKmh(cls)

    /**
     * Sekundy jazdy od pozycji [progressM] do końca trasy. Sumuje czas po
     * odcinkach według ich klasy nawierzchni, a gdy [distToDestM] wychodzi
     * dłuższy niż dystans pokryty odcinkami, dolicza resztę z prędkością
     * ostatniego odcinka. Bez odcinków: [distToDestM] przy [fallbackMps]
     * (gdy > 0.5 m/s) albo przy prędkości asfaltu; 0, gdy brak dystansu.
     */
    fun remainingSeconds(
        ctx: Context, segs: List<RouteSegment>, progressM: Double,
        distToDestM: Double = 0.0, fallbackMps: Double = 0.0,
    ): Long {
        if (segs.isEmpty()) {
            // Below 0.5 m/s the measured speed is treated as standing still and the asphalt
            // default is used instead. 48 km/h / 3.6 = 13.33 m/s, so 1000 m gives 75 s.
            val sp = if (fallbackMps > 0.5) fallbackMps else defaultKmh("asfalt") / 3.6
            return if (distToDestM > 0.0) Math.round(distToDestM / sp) else 0
        }
        var hours = 0.0 // suma czasu w godzinach
        var coveredM = 0.0
        var lastKmh = 0.0
        segs.forEachIndexed { i, s ->
            val sStart = s.kmFromStart * 1000.0
            // A segment ends where the next one starts. Only the last segment uses its own
            // lengthM.
            val sEnd = if (i + 1 < segs.size) segs[i + 1].kmFromStart * 1000.0 else sStart + s.lengthM
            // This is set before the skip, so after the loop it holds the speed of the last
            // segment even if that segment is already passed.
            lastKmh = kmh(ctx, SurfaceText.speedKey(s.tags))
            // Segments fully behind the position add nothing.
            if (sEnd <= progressM) return@forEachIndexed
            val fromM = maxOf(sStart, progressM)
            val lenM = sEnd - fromM
            // Hours come from km / (km/h). Example: 500 m at 24 km/h is 0.0208 h, which is 75 s.
            hours += (lenM / 1000.0) / lastKmh
            coveredM += lenM
        }
        // dojazd pod sam cel, gdy odległość do celu przekracza to, co pokryły odcinki
        val restM = distToDestM - coveredM
        // Differences of 1 m or less are ignored, so rounding between route length and destination
        // distance adds no time.
        if (distToDestM > 0 && restM > 1.0) {
            hours += (restM / 1000.0) / (if (lastKmh > 0) lastKmh else defaultKmh("asfalt"))
        }
        // Converts the hours sum to seconds.
        return Math.round(hours * 3600.0)
    }

    /** Minuty pozostałe (zaokrąglone) — patrz [remainingSeconds]. */
    fun remainingMinutes(
        ctx: Context, segs: List<RouteSegment>, progressM: Double,
        distToDestM: Double = 0.0, fallbackMps: Double = 0.0,
    ): Int = Math.round(remainingSeconds(ctx, segs, progressM, distToDestM, fallbackMps) / 60.0).toInt()
}
