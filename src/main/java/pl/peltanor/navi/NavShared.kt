package pl.peltanor.navi

import pl.peltanor.navi.domain.RouteSegment
import pl.peltanor.navi.domain.VoiceHint

/**
 * Singleton stanu już obliczonej trasy, współdzielony między ekranami.
 */
object NavShared {
    /** Bieżąca trasa jako GeoJSON. */
    @Volatile var routeGeoJson: String? = null
        private set
    /** GeoJSON nawierzchni — null = brak. */
    @Volatile var surfaceGeoJson: String? = null
        private set
    /** Surowa geometria trasy. */
    @Volatile var routeLine: List<DoubleArray> = emptyList()
        private set
    /** Pełna lista hintów trasy. */
    @Volatile var hints: List<VoiceHint> = emptyList()
        private set
    /** Punkty pośrednie trasy. */
    @Volatile var waypoints: List<DoubleArray> = emptyList()
        private set
    /** Cel trasy. */
    @Volatile var destLat: Double = Double.NaN
        private set
    @Volatile var destLon: Double = Double.NaN
        private set
    /** Opis aktywnych ustawień; pusty domyślnie. */
    @Volatile var opisUstawien: String = ""
    /** Profil trasy per-segment. */
    @Volatile var segments: List<RouteSegment> = emptyList()
        private set
    /** Rosnący numer wersji trasy, zwiększany przy każdej publikacji. */
    @Volatile var routeVersion: Int = 0
        private set

    /** Wywoływane po każdej publikacji trasy. */
    @Volatile var onRouteChange: (() -> Unit)? = null
    /** Hook do dodania punktu w trakcie jazdy. */
    @Volatile var dodajPunktWJezdzie: ((lat: Double, lon: Double, label: String) -> Boolean)? = null
    /** Hook do przełączenia głosu. */
    @Volatile var przelaczGlos: (() -> Boolean)? = null
    /** Aktualny stan głosu. */
    @Volatile var voiceOn: Boolean = false
    /** Czy ekran auta jest aktywny; zmiana przez ustawEkranAuta wywołuje onEkranAutaChange. */
    @Volatile var ekranAutaAktywny: Boolean = false
        private set
    @Volatile var onEkranAutaChange: (() -> Unit)? = null

    /**
     * Setting the current value again does not fire onEkranAutaChange.
     */
    fun ustawEkranAuta(aktywny: Boolean) {
        if (ekranAutaAktywny == aktywny) return
        ekranAutaAktywny = aktywny
        onEkranAutaChange?.invoke()
    }

    /** Publikuje nową trasę, zwiększa routeVersion i powiadamia onRouteChange. */
    fun publish(geoJson: String?, line: List<DoubleArray>, hints: List<VoiceHint>, destLat: Double, destLon: Double, waypoints: List<DoubleArray> = emptyList(), surfaceGeoJson: String? = null, segments: List<RouteSegment> = emptyList()) {
        // Every field is replaced, so omitted waypoints, surface or segments reset to their
        // defaults rather than keeping the previous route's values.
        this.routeGeoJson = geoJson
        this.surfaceGeoJson = surfaceGeoJson
        this.routeLine = line
        this.hints = hints
        this.waypoints = waypoints
        this.destLat = destLat
        this.destLon = destLon
        this.segments = segments
        // The version is bumped only after all fields are written, so onRouteChange and readers
        // comparing versions see the new route data.
        this.routeVersion++
        onRouteChange?.invoke()
    }

    /** Czyści trasę. */
    fun clear() = publish(null, emptyList(), emptyList(), Double.NaN, Double.NaN, emptyList())
}
