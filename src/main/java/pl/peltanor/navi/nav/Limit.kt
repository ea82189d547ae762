package pl.peltanor.navi.nav

import pl.peltanor.navi.domain.RouteSegment
import pl.peltanor.navi.routing.SurfaceText

/**
 * Znak ograniczenia prędkości w bieżącym miejscu trasy. Wartość pochodzi z tagów
 * `maxspeed` odcinków; przy braku tagu ostatni znak jest trzymany przez lukę
 * (LUKA_MAX_M), a potem limit może zostać zgadnięty z [zabudowa] i jest wtedy
 * oznaczony jako `zgadniete`. Na nawierzchni innej niż asfalt zwracany jest teren.
 */
class Limit {

    /**
     * Setting kmhKoniecM to -1e9 makes the LUKA_MAX_M check fail until a tag sets a real end.
     */
    fun reset() { kmhP = null; kmhKoniecM = -1e9; klasaKmP = null; wTerenie = false }

    /**
     * [kmh] — obowiązujący limit (null, gdy nieznany), [teren] — odcinek poza
     * asfaltem, [zgadniete] — limit wynika z heurystyki zabudowy, nie z tagów.
     */
    data class Znak(
        val kmh: Int?,
        val teren: Boolean,
        val zgadniete: Boolean = false,
    )

    /** Źródło informacji o zabudowie, używane do zgadywania limitu. */
    var zabudowa: Zabudowa? = null

    /**
     * Znak dla pozycji [progressM] na trasie [segs]; `null`, gdy trasy brak,
     * pojazd zjechał z trasy albo limitu nie da się ustalić.
     */
    fun aktualny(segs: List<RouteSegment>, progressM: Double, offRouteM: Double): Znak? {
        // Off route, all remembered state is dropped, so a stale sign is never carried back onto
        // the route.
        if (segs.isEmpty() || offRouteM > OFF_ROUTE_M) { reset(); return null }

        // Only node-type segments at the start give null here.
        val i = indeksOdcinka(segs, progressM) ?: run { reset(); return null }

        // Nawierzchnia inna niż asfalt: znak terenu, bez limitu.
        val seg = segs[i]
        val klasa = SurfaceText.speedKey(seg.tags)
        if (klasa != "asfalt") {
            // Leaving asphalt clears the held sign. A limit must be read again after the terrain
            // section.
            kmhP = null; kmhKoniecM = -1e9; klasaKmP = null; wTerenie = true
            return Znak(null, true)
        }

        val kmh = zTagow(seg.tags)
        if (kmh != null) {
            val ostatni = kmhP
            // Flicker suppression. A short run of a different value, followed by the old value
            // again, keeps the old sign. Only the end is moved forward.
            if (ostatni != null && kmh != ostatni
                    && przeblysk(segs, i, kmh, ostatni)
            ) {
                // krótka wstawka innej wartości między tymi samymi znakami — trzymamy poprzedni
                kmhKoniecM = koniecM(segs, i); wTerenie = false
                return Znak(ostatni, false)
            }
            // The road class is remembered so the sign is held only on the same highway class.
            kmhP = kmh; kmhKoniecM = koniecM(segs, i); klasaKmP = seg.tags["highway"]; wTerenie = false
            return Znak(kmh, false)
        }
        // Teren zaraz wraca — nie przełączamy się na asfalt.
        if (wTerenie && terenWraca(segs, i, progressM)) return Znak(null, true)
        wTerenie = false

        // Brak tagu: ostatni znak trzyma się na tej samej klasie drogi do końca luki.
        val ostatni = kmhP
        // The held sign survives an untagged stretch of up to LUKA_MAX_M past the tagged end. A
        // change of road class breaks it at once.
        if (ostatni != null &&
            !(klasaKmP != null && klasaKmP != seg.tags["highway"]) &&
            progressM - kmhKoniecM <= LUKA_MAX_M
        ) return Znak(ostatni, false)
        // Po zmianie klasy lub zbyt długiej luce: trzymamy znak, jeśli ta sama wartość zaraz wraca.
        if (ostatni != null && taSamaWartoscWraca(segs, i, progressM, ostatni))
            return Znak(ostatni, false)
        // State is cleared before guessing. A guessed value is never stored as kmhP, so it is
        // never held across gaps.
        reset()
        return zgadnij(seg)
    }

    /** Limit zgadnięty ze stanu zabudowy w środkowym punkcie odcinka. */
    private fun zgadnij(seg: RouteSegment): Znak? {
        val z = zabudowa ?: return null
        val hw = seg.tags["highway"] ?: return null
        if (hw in NIE_ZGADUJEMY) return null
        val pkt = seg.coords.getOrNull(seg.coords.size / 2) ?: return null
        if (!z.obejmuje(pkt[1], pkt[0])) return null
        // 50 km/h inside a built-up area and 90 km/h outside. Near the boundary, no guess is made.
        return when (z.stan(pkt[1], pkt[0])) {
            Zabudowa.Stan.W_ZABUDOWIE -> Znak(kmh = 50, false, zgadniete = true)
            Zabudowa.Stan.POZA -> Znak(kmh = 90, false, zgadniete = true)
            Zabudowa.Stan.BLISKO -> null
        }
    }

    // ---- wnętrze -------------------------------------------------------

    private var kmhP: Int? = null
    private var kmhKoniecM: Double = -1e9
    private var klasaKmP: String? = null
    private var wTerenie: Boolean = false

    /**
     * Indeks odcinka obejmującego aktualny postęp. Węzły drogi (przejścia,
     * sygnalizacja itp.) są pomijane na rzecz poprzedzającej je drogi.
     */
    private fun indeksOdcinka(segs: List<RouteSegment>, progressM: Double): Int? {
        // indexOfLast gives -1 before the first segment. That becomes 0, so the first segment is
        // used.
        var i = segs.indexOfLast { it.kmFromStart * 1000.0 <= progressM }.coerceAtLeast(0)
        // Walks back over node segments to the road they sit on.
        while (i > 0 && segs[i].tags["highway"] in NIE_DROGA) i--
        return i.takeIf { segs.getOrNull(it)?.tags?.get("highway") !in NIE_DROGA }
    }

    /** Koniec odcinka [i] w metrach od startu. */
    private fun koniecM(segs: List<RouteSegment>, i: Int): Double {
        return if (i + 1 < segs.size) segs[i + 1].kmFromStart * 1000.0
        else segs[i].kmFromStart * 1000.0 + segs[i].lengthM
    }

    /**
     * Czy w zasięgu [PODGLAD_M] przed pozycją pierwszy tag limitu na asfalcie
     * ma wartość [kmh].
     */
    private fun taSamaWartoscWraca(
        segs: List<RouteSegment>, od: Int, progressM: Double, kmh: Int,
    ): Boolean {
        var i = od + 1
        while (i < segs.size) {
            val s = segs[i]
            // The look-ahead is measured from the current position, not from segment od.
            if (s.kmFromStart * 1000.0 - progressM > PODGLAD_M) return false
            if (s.tags["highway"] !in NIE_DROGA) {
                // Any terrain ahead ends the search.
                if (SurfaceText.speedKey(s.tags) != "asfalt") return false
                val k = zTagow(s.tags)
                if (k != null) return k == kmh
            }
            i++
        }
        return false
    }

    /**
     * Czy wartość [nowa] od odcinka [od] to krótka wstawka: na asfalcie, krótsza
     * niż [MIN_CIAG_M], po której następny inny tag znów ma wartość [stara].
     */
    private fun przeblysk(segs: List<RouteSegment>, od: Int, nowa: Int, stara: Int): Boolean {
        val postepOdM = segs[od].kmFromStart * 1000.0
        var i = od
        while (i < segs.size) {
            val s = segs[i]
            if (s.tags["highway"] !in NIE_DROGA) {
                if (SurfaceText.speedKey(s.tags) != "asfalt") return false
                val k = zTagow(s.tags)
                // The first different tag decides. The run counts as a flicker only if that tag
                // returns to the old value.
                if (k != null && k != nowa) return k == stara
                // A run of MIN_CIAG_M or longer, measured from the start of segment od, is a real
                // change.
                if (koniecM(segs, i) - postepOdM >= MIN_CIAG_M) return false
            }
            i++
        }
        return false
    }

    /** Czy w zasięgu [TEREN_HISTEREZA_M] przed pozycją znów pojawia się nawierzchnia inna niż asfalt. */
    private fun terenWraca(segs: List<RouteSegment>, od: Int, progressM: Double): Boolean {
        var i = od
        while (i < segs.size) {
            val s = segs[i]
            if (s.kmFromStart * 1000.0 - progressM > TEREN_HISTEREZA_M) return false
            if (s.tags["highway"] !in NIE_DROGA &&
                SurfaceText.speedKey(s.tags) != "asfalt") return true
            i++
        }
        return false
    }

    /** Pierwszy z kluczy mający parsowalny limit, w kolejności [KLUCZE]. */
    private fun zTagow(tags: Map<String, String>): Int? {
        for (k in KLUCZE) {
            // Keys are tried in KLUCZE order. A key with an unparsable value falls through to the
            // next one.
            val v = tags[k]?.trim()?.lowercase() ?: continue
            parsuj(v)?.let { return it }
        }
        return null
    }

    private fun parsuj(v: String): Int? {
        // symboliczne wartości, np. `pl:urban`
        ZASADY[v]?.let { return it }
        // Parsing examples: "50 km/h" gives 50, "50" gives 50, and "30 mph" gives null.
        val cyfry = v.takeWhile { it.isDigit() }
        if (cyfry.isEmpty()) return null
        // po liczbie dopuszczalna jest tylko jednostka km/h
        val ogon = v.drop(cyfry.length).trim()
        if (ogon.isNotEmpty() && ogon != "km/h" && ogon != "kmh") return null
        // Values outside 5..250 are rejected, and so are numbers that overflow Int.
        return cyfry.toIntOrNull()?.takeIf { it in 5..250 }
    }

    companion object {
        const val OFF_ROUTE_M = 80.0
        /** Jak długo ostatni znak trzyma się bez tagu. */
        const val LUKA_MAX_M = 150.0
        /** Ciąg dłuższy niż to nie jest już krótką wstawką. */
        const val MIN_CIAG_M = 80.0
        /** Zasięg podglądu w przód przy szukaniu powracającej wartości. */
        const val PODGLAD_M = 500.0
        /** Zasięg podglądu w przód przy sprawdzaniu, czy teren wraca. */
        const val TEREN_HISTEREZA_M = 150.0
        private val KLUCZE = listOf("maxspeed", "maxspeed:type", "source:maxspeed", "zone:maxspeed")
        private val ZASADY = mapOf(
            "pl:urban" to 50,           // strefa zabudowana
            "pl:rural" to 90,
            "pl:motorway" to 140,
            "pl:trunk" to 120,
            "pl:expressway" to 120,
            "pl:zone30" to 30,
            "pl:zone:30" to 30,
            "pl:30" to 30,
            "pl:living_street" to 20,   // strefa zamieszkania
        )
        /** Klasy dróg, dla których limit nie jest zgadywany. */
        private val NIE_ZGADUJEMY = setOf(
            "motorway", "motorway_link", "trunk", "trunk_link",
            "living_street",
            "service", "track",
        )
        /** Węzły drogi, które [indeksOdcinka] pomija na rzecz poprzedniej drogi. */
        private val NIE_DROGA = setOf(
            "crossing", "traffic_signals", "stop", "give_way",
            "turning_circle", "mini_roundabout", "elevator", "bus_stop",
            "milestone", "level_crossing",
        )
    }
}
