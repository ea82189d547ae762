/*
 * Classifies a segment's tags as a forest or field road, and finds the tags of the segment that a
 * given progress distance falls on.
 */
package pl.peltanor.navi.nav

import pl.peltanor.navi.domain.RouteSegment
import pl.peltanor.navi.routing.SurfaceText

/** Wykrywanie leśnych/polnych odcinków trasy. */
object DrogiLesne {
    private val NIEPEWNE = setOf("service", "unclassified", "road")

    /**
     * track always counts; service, unclassified and road count only when their surface key is not
     * asfalt.
     */
    fun czyLesna(tags: Map<String, String>?): Boolean {
        if (tags == null) return false
        val hw = tags["highway"]
        if (hw == "track") return true
        return hw in NIEPEWNE && SurfaceText.speedKey(tags) != "asfalt"
    }

    /** Tagi odcinka, na którym jesteśmy (progressM = postęp wzdłuż trasy). */
    fun tagiOdcinka(segmenty: List<RouteSegment>, progressM: Double): Map<String, String>? {
        if (segmenty.isEmpty() || progressM < 0) return null
        val km = progressM / 1000.0
        for (s in segmenty) {
            // Intervals are half-open, so a boundary belongs to the later segment. For example,
            // 1500 m with segments 0–1.5 km and 1.5–3 km returns the second.
            if (km >= s.kmFromStart && km < s.kmFromStart + s.lengthM / 1000.0) return s.tags
        }
        // This is also reached when progress lies past the last segment or in a gap between
        // segments.
        return null
    }
}
