package pl.peltanor.navi

import android.content.Context
import androidx.preference.PreferenceManager
import pl.peltanor.navi.data.NoclegStore
import pl.peltanor.navi.data.PlaceIndex

/**
 * Ustawienia aplikacji (preferences.xml + klucze runtime) w domyślnych SharedPreferences.
 */
object Prefs {
    private fun sp(ctx: Context) = PreferenceManager.getDefaultSharedPreferences(ctx)

    // --- ustawienia serwera (preferences.xml) ---
    const val KEY_SERVER = "server_url"
    const val DEF_SERVER = "https://navi-server.example/"
    fun serverUrl(ctx: Context): String {
        // A null, blank or whitespace-only value falls back to DEF_SERVER. A trailing slash is
        // always added, so relative paths can be appended directly.
        val v = sp(ctx).getString(KEY_SERVER, DEF_SERVER)?.trim().orEmpty().ifEmpty { DEF_SERVER }
        return if (v.endsWith("/")) v else "$v/"
    }
    // Adresy usług BDL (zakazy wstępu); puste ustawienie = adres domyślny.
    const val KEY_BDL_LESNICTWA = "bdl_lesnictwa_url"
    const val DEF_BDL_LESNICTWA = "https://mapserver.bdl.lasy.gov.pl/ArcGIS/rest/services/Mapa_podstawowa_BDL/MapServer/16/query"
    const val KEY_BDL_ZAKAZY = "bdl_zakazy_url"
    const val DEF_BDL_ZAKAZY = "https://zakazywstepu.bdl.lasy.gov.pl/zakazy/Home/GetProhibitionsForForestRangesAndCompartments"
    fun bdlUrl(ctx: Context, key: String, def: String): String =
        sp(ctx).getString(key, def)?.trim().orEmpty().ifEmpty { def }
    // Automatyczne przeliczanie trasy po zjechaniu z niej; domyślnie wyłączone.
    const val KEY_REROUTE = "auto_reroute"
    fun autoReroute(ctx: Context): Boolean = sp(ctx).getBoolean(KEY_REROUTE, false)
    fun setAutoReroute(ctx: Context, on: Boolean) { sp(ctx).edit().putBoolean(KEY_REROUTE, on).apply() }
    // Strefy chronione: domyślnie "soft".
    fun protectedAreas(ctx: Context): String = sp(ctx).getString("protected_areas", "soft") ?: "soft"

    // --- kamera mapy ---
    fun rotateMap(ctx: Context): Boolean = sp(ctx).getBoolean("rotate_map", true)
    fun tiltMap(ctx: Context): Boolean = sp(ctx).getBoolean("tilt_map", true)
    // Tryb kamery w czasie jazdy; domyślnie "prowadzenie".
    fun travelCamMode(ctx: Context): String = sp(ctx).getString("travel_cam_mode", "prowadzenie") ?: "prowadzenie"
    fun setTravelCamMode(ctx: Context, m: String) {
        sp(ctx).edit().putString("travel_cam_mode", m).apply()
    }
    // Zoom w trybie prowadzenia, zapamiętany między sesjami.
    fun zoomProwadzenie(ctx: Context): Float = sp(ctx).getFloat("zoom_prowadzenie", 16f)
    fun setZoomProwadzenie(ctx: Context, z: Float) =
        sp(ctx).edit().putFloat("zoom_prowadzenie", z).apply()
    // Osobny zoom prowadzenia dla Android Auto (domyślnie 16.5).
    fun aaZoomProwadzenie(ctx: Context): Float =
        sp(ctx).getFloat("aa_zoom_prowadzenie", 16.5f)
    fun setAaZoomProwadzenie(ctx: Context, z: Float) =
        sp(ctx).edit().putFloat("aa_zoom_prowadzenie", z).apply()

    // --- TTS: domyślnie wyłączony ---
    const val KEY_VOICE = "voice_default"
    fun voiceDefault(ctx: Context) = sp(ctx).getBoolean(KEY_VOICE, false)
    fun setVoiceDefault(ctx: Context, on: Boolean) {
        sp(ctx).edit().putBoolean(KEY_VOICE, on).apply()
    }
    fun setRotateMap(ctx: Context, on: Boolean) {
        sp(ctx).edit().putBoolean("rotate_map", on).apply()
    }

    /**
     * Ostatnio wybrane wartości formularza planowania: udział szutru i charakter trasy.
     * Gdy szutru jeszcze nie zapisano, brana jest wartość z ustawienia "default_bias".
     */
    const val KEY_OSTATNI_SZUTER = "ostatni_szuter"   // bias 0–100 (0=asfalt…100=szuter)
    const val KEY_OSTATNI_CHARAKTER = "ostatni_charakter" // 0–100
    const val DEF_BIAS = 60
    const val KEY_BIAS = "default_bias"

    fun ostatniSzuter(ctx: Context): Int =
        sp(ctx).getInt(KEY_OSTATNI_SZUTER, sp(ctx).getInt(KEY_BIAS, DEF_BIAS))
    fun zapiszSzuter(ctx: Context, pct: Int) =
        sp(ctx).edit().putInt(KEY_OSTATNI_SZUTER, pct).apply()
    fun ostatniCharakter(ctx: Context): Int =
        sp(ctx).getInt(KEY_OSTATNI_CHARAKTER, 30)
    fun zapiszCharakter(ctx: Context, pct: Int) =
        sp(ctx).edit().putInt(KEY_OSTATNI_CHARAKTER, pct).apply()

    /** Kreator pierwszego uruchomienia zakończony? */
    fun setupWizardDone(ctx: Context) = sp(ctx).getBoolean("setup_done", false)
    fun setSetupWizardDone(ctx: Context) {
        sp(ctx).edit().putBoolean("setup_done", true).apply()
    }

    /** Komunikaty głosowe: pełne, chyba że wybrano zakres "min". */
    fun voiceFull(ctx: Context) = sp(ctx).getString("voice_verbosity", "full") != "min"

    /** Ograniczenia prędkości: ze znaków i zgadywane. */
    fun limitZnak(ctx: Context) = sp(ctx).getBoolean("limit_znak", true)
    fun limitZgadywanie(ctx: Context) = sp(ctx).getBoolean("limit_zgadywanie", true)

    /** Tryb oceniania dróg; domyślnie wyłączony. */
    fun ratingMode(ctx: Context) = sp(ctx).getBoolean("rating_mode", false)

    /** Diagnostyka dopasowania do drogi; domyślnie wyłączona. */
    fun roadDebug(ctx: Context) = sp(ctx).getBoolean("road_debug", false)

    /** Nagrywanie przejazdów; domyślnie wyłączone. */
    fun rideRec(ctx: Context) = sp(ctx).getBoolean("ride_rec", false)

    /** Czy pytać o wysłanie raportu awarii; domyślnie tak. */
    fun crashAsk(ctx: Context) = sp(ctx).getBoolean("crash_ask", true)
    fun pytanoOPowiadomienia(ctx: Context) = sp(ctx).getBoolean("pytano_powiadomienia", false)
    fun setPytanoOPowiadomienia(ctx: Context) {
        sp(ctx).edit().putBoolean("pytano_powiadomienia", true).apply()
    }

    /** Kolorowanie trasy; domyślnie włączone. */
    fun colorRoute(ctx: Context) = sp(ctx).getBoolean("color_route", true)

    /** Motyw mapy; domyślnie "auto". */
    fun mapTheme(ctx: Context) = sp(ctx).getString("map_theme", "auto") ?: "auto"

    /**
     * Uczone prędkości realnej jazdy per klasa nawierzchni: suma dystansu [m] i czasu [s].
     */
    private fun rsKey(cls: String, w: String) = "ride_speed_${cls}_$w"

    fun addRideSample(ctx: Context, cls: String, distM: Double, timeS: Double) {
        val s = sp(ctx)
        var d = s.getFloat(rsKey(cls, "d"), 0f) + distM.toFloat()
        var t = s.getFloat(rsKey(cls, "t"), 0f) + timeS.toFloat()
        // Once the summed distance passes 200 km, distance and time are both halved. The d/t ratio
        // stays the same, so the learned speed does not jump, but older samples weigh half as much
        // as new ones. For example, 210 km in 7 h becomes 105 km in 3.5 h, still 30 km/h.
        if (d > 200_000f) { d /= 2f; t /= 2f }  // powyżej ~200 km sumy są połowione, starsze próbki tracą wagę
        s.edit().putFloat(rsKey(cls, "d"), d).putFloat(rsKey(cls, "t"), t).apply()
    }

    /** Uczona prędkość realna [km/h] (5–130) gdy ≥1.5 km i ≥30 s przejechane, inaczej null. */
    fun learnedSpeedKmh(ctx: Context, cls: String): Double? {
        val s = sp(ctx)
        val d = s.getFloat(rsKey(cls, "d"), 0f); val t = s.getFloat(rsKey(cls, "t"), 0f)
        // Below 1.5 km or 30 s the learned speed is null rather than a noisy value. The result is
        // clamped, so 1 km in 10 s (360 km/h) reports as 130.
        if (d < 1_500f || t < 30f) return null
        return (d / t * 3.6).coerceIn(5.0, 130.0)
    }

    /** Statystyka: (km, godzin, średnia km/h) per klasa, null = pusto. */
    fun learnedSpeedInfo(ctx: Context, cls: String): Triple<Double, Double, Double>? {
        val s = sp(ctx)
        val d = s.getFloat(rsKey(cls, "d"), 0f); val t = s.getFloat(rsKey(cls, "t"), 0f)
        // Only zero time returns null here; distance is not checked. Unlike learnedSpeedKmh, the
        // average is not clamped and small samples are shown as they are.
        if (t <= 0f) return null
        return Triple(d / 1000.0, t / 3600.0, d / t * 3.6)
    }

    /** Czyści uczone prędkości wszystkich klas nawierzchni. */
    fun resetRideSpeeds(ctx: Context) {
        val ed = sp(ctx).edit()
        // Only these three class names are cleared. Samples stored under any other cls passed to
        // addRideSample stay in the preferences.
        for (cls in listOf("asfalt", "szuter", "teren")) {
            ed.remove(rsKey(cls, "d")); ed.remove(rsKey(cls, "t"))
        }
        ed.apply()
    }

    /** Token użytkownika; null = konto niepodłączone. */
    fun token(ctx: Context): String? = sp(ctx).getString("auth_token", null)
    fun email(ctx: Context): String? = sp(ctx).getString("auth_email", null)
    fun setAuth(ctx: Context, token: String, email: String?) {
        sp(ctx).edit().putString("auth_token", token).putString("auth_email", email).apply()
    }
    fun logout(ctx: Context) {
        sp(ctx).edit().remove("auth_token").remove("auth_email").apply()
    }
    fun forgetAccount(ctx: Context) {
        // Unlike logout, this also forgets the active region.
        sp(ctx).edit().remove("auth_token").remove("auth_email").remove("active_region").apply()
    }

    /** Źródło mapy; domyślnie "auto". */
    fun mapSource(ctx: Context): String = sp(ctx).getString("map_source", "auto") ?: "auto"

    fun activeRegion(ctx: Context): String? = sp(ctx).getString("active_region", null)

    fun setActiveRegion(ctx: Context, id: String?) {
        sp(ctx).edit().putString("active_region", id).apply()
    }

    // ── Noclegi ──
    fun noclegOn(ctx: Context): Boolean = sp(ctx).getBoolean("nocleg_on", true)
    fun setNoclegOn(ctx: Context, on: Boolean) = sp(ctx).edit().putBoolean("nocleg_on", on).apply()
    /** "Zanocuj tu" w menu mapy; domyślnie włączone. */
    fun zanocujOn(ctx: Context): Boolean = sp(ctx).getBoolean("zanocuj_on", true)
    /** Włączone grupy noclegów; domyślnie wszystkie z [NoclegStore.GROUPS]. */
    fun noclegGroups(ctx: Context): Set<String> =
        sp(ctx).getStringSet("nocleg_groups", null) ?: NoclegStore.GROUPS.map { it.first }.toSet()
    fun setNoclegGroups(ctx: Context, g: Set<String>) =
        sp(ctx).edit().putStringSet("nocleg_groups", g).apply()
    fun mseeAlways(ctx: Context): Boolean = sp(ctx).getBoolean("nocleg_msee_always", true)
    fun setMseeAlways(ctx: Context, on: Boolean) = sp(ctx).edit().putBoolean("nocleg_msee_always", on).apply()

    /**
     * Ostatni przeliczony przejazd: lista punktów trasy + % szutru, zapisane jako tekst
     * "lat,lon;lat,lon;…". Mniej niż 2 punkty czyści zapis.
     */
    fun saveLastRoute(ctx: Context, ptsLatLon: List<DoubleArray>, biasPct: Int) {
        // A route with fewer than two points cannot be drawn, so the saved route and track are
        // cleared instead.
        if (ptsLatLon.size < 2) { clearLastRoute(ctx); return }
        val enc = ptsLatLon.joinToString(";") { "${it[0]},${it[1]}" }
        sp(ctx).edit().putString("last_route", enc).putInt("last_route_bias", biasPct)
            .putLong("last_route_ts", System.currentTimeMillis()).apply()
    }

    // Domyślnie ważny przez 12 h.
    fun lastRoute(ctx: Context, maxAgeMs: Long = 12 * 60 * 60_000L): Pair<List<DoubleArray>, Int>? {
        // A timestamp of 0 means the route was never saved or has been cleared. The 0 is never
        // compared against maxAgeMs.
        val ts = sp(ctx).getLong("last_route_ts", 0L).takeIf { it != 0L } ?: return null
        if ((System.currentTimeMillis() - ts) > maxAgeMs) return null   // wygasła
        val enc = sp(ctx).getString("last_route", null)?.takeIf { it.isNotBlank() } ?: return null
        val pts = enc.split(";").mapNotNull { s ->
            val ll = s.split(",")
            // Any segment that is not exactly "lat,lon" or does not parse as a double is dropped.
            // The route is rejected only if fewer than two points survive.
            if (ll.size == 2) runCatching { doubleArrayOf(ll[0].toDouble(), ll[1].toDouble()) }.getOrNull() else null
        }
        if (pts.size < 2) return null
        return pts to sp(ctx).getInt("last_route_bias", DEF_BIAS)
    }

    fun clearLastRoute(ctx: Context) {
        sp(ctx).edit().remove("last_route").remove("last_route_bias")
            .remove("last_route_ts").remove("last_track").apply()
    }

    /**
     * Ścieżka ostatniego śladu; pusta lub null usuwa zapis. Wygasa razem z last_route.
     */
    fun saveLastTrack(ctx: Context, path: String?) {
        if (path.isNullOrBlank()) { sp(ctx).edit().remove("last_track").apply(); return }
        // Saving a track also refreshes last_route_ts. This extends the lifetime of any stored
        // route, because both expire on that shared timestamp.
        sp(ctx).edit().putString("last_track", path)
            .putLong("last_route_ts", System.currentTimeMillis()).apply()
    }

    fun lastTrack(ctx: Context, maxAgeMs: Long = 12 * 60 * 60_000L): String? {
        // This uses the same timestamp as lastRoute, so clearLastRoute, which also removes
        // last_track, makes both disappear together.
        val ts = sp(ctx).getLong("last_route_ts", 0L).takeIf { it != 0L } ?: return null
        if ((System.currentTimeMillis() - ts) > maxAgeMs) return null
        return sp(ctx).getString("last_track", null)?.takeIf { it.isNotBlank() }
    }

    // Wybór zapamiętany per ścieżka śladu; kluczem jest hashCode ścieżki.
    private fun trackKey(path: String) = "trackchoice_${path.hashCode()}"

    fun trackChoice(ctx: Context, path: String): String? =
        sp(ctx).getString(trackKey(path), null)     // null = brak zapisanego wyboru

    fun setTrackChoice(ctx: Context, path: String, choice: String) {
        sp(ctx).edit().putString(trackKey(path), choice).apply()
    }

    /**
     * Historia ostatnich wyszukań (do 8 pozycji, najnowsza pierwsza). Pola rozdziela \u001f;
     * duplikaty po nazwie (bez wielkości liter) są usuwane.
     */
    fun addSearchHistory(ctx: Context, p: PlaceIndex.Place) {
        val prev = sp(ctx).getString("search_history", "").orEmpty()
            .split("\n").filter { it.isNotBlank() }.toMutableList()
        val key = p.name.trim().lowercase()
        // The new entry replaces every older entry whose name matches after trim and lowercase.
        // Its coordinates are not compared, so two places with the same name keep only the newest.
        prev.removeAll { it.substringBefore("\u001F").trim().lowercase() == key }
        prev.add(0, "${p.name}\u001F${p.lat}\u001F${p.lon}\u001F${p.kind}")
        // The newest entry is at index 0, so take(8) drops the oldest entries beyond eight.
        sp(ctx).edit().putString("search_history", prev.take(8).joinToString("\n")).apply()
    }

    fun searchHistory(ctx: Context): List<PlaceIndex.Place> =
        sp(ctx).getString("search_history", "").orEmpty()
            .split("\n").filter { it.isNotBlank() }.mapNotNull { line ->
                val f = line.split("\u001F")
                // Lines with fewer than four fields or with unparseable coordinates are skipped
                // rather than failing the whole list. Any fields beyond the fourth are ignored.
                if (f.size >= 4) runCatching {
                    PlaceIndex.Place(f[0], f[1].toDouble(), f[2].toDouble(), f[3])   // błędny wpis → pominięty
                }.getOrNull() else null
            }

    fun clearSearchHistory(ctx: Context) =
        sp(ctx).edit().remove("search_history").apply()

    /** Onboarding pokazany? */
    fun onboardingSeen(ctx: Context) = sp(ctx).getBoolean("onboarding_seen", false)
    fun setOnboardingSeen(ctx: Context) = sp(ctx).edit().putBoolean("onboarding_seen", true).apply()

    /**
     * Ulubione miejsca (do 50). Klucz miejsca = lat/lon zaokrąglone do 4 miejsc.
     */
    private fun favKey(p: PlaceIndex.Place) = "%.4f,%.4f".format(p.lat, p.lon)

    fun favorites(ctx: Context): List<PlaceIndex.Place> =
        sp(ctx).getString("favorites", "").orEmpty()
            .split("\n").filter { it.isNotBlank() }.mapNotNull { line ->
                val f = line.split("\u001F")
                if (f.size >= 4) runCatching {
                    PlaceIndex.Place(f[0], f[1].toDouble(), f[2].toDouble(), f[3])
                }.getOrNull() else null
            }

    fun isFavorite(ctx: Context, p: PlaceIndex.Place) =
        favorites(ctx).any { favKey(it) == favKey(p) }

    /**
     * An existing entry at the same position is removed and the new place goes first. This moves
     * it to the top instead of duplicating it, and take(50) then drops the oldest entry.
     */
    fun addFavorite(ctx: Context, p: PlaceIndex.Place) {
        val cur = favorites(ctx).toMutableList()
        cur.removeAll { favKey(it) == favKey(p) }
        cur.add(0, p)
        saveFavorites(ctx, cur.take(50))
    }

    fun removeFavorite(ctx: Context, p: PlaceIndex.Place) =
        saveFavorites(ctx, favorites(ctx).filter { favKey(it) != favKey(p) })

    private fun saveFavorites(ctx: Context, list: List<PlaceIndex.Place>) =
        sp(ctx).edit().putString("favorites",
            list.joinToString("\n") { "${it.name}\u001F${it.lat}\u001F${it.lon}\u001F${it.kind}" }).apply()

    /** Czytelne nazwy regionów (id → name). */
    fun cacheRegionNames(ctx: Context, names: Map<String, String>) {
        val enc = names.entries.joinToString("\n") { "${it.key}\u001F${it.value}" }
        sp(ctx).edit().putString("region_names", enc).apply()
    }

    private fun regionNamesMap(ctx: Context): Map<String, String> =
        sp(ctx).getString("region_names", "").orEmpty().split("\n")
            .filter { it.contains("\u001F") }.associate { it.split("\u001F").let { f -> f[0] to f[1] } }

    /** Nazwa regionu po id; fallback = id z wielką pierwszą literą. */
    fun regionName(ctx: Context, id: String): String =
        regionNamesMap(ctx)[id] ?: id.replaceFirstChar { it.uppercase() }

    // Widok mapy wybiera plik stylu: "standard" → standard-style.json, inne → region-style.json.
    const val KEY_MAP_VIEW = "map_view"
    const val DEF_MAP_VIEW = "adventure"
    fun mapView(ctx: Context): String = sp(ctx).getString(KEY_MAP_VIEW, DEF_MAP_VIEW) ?: DEF_MAP_VIEW
    fun styleAsset(ctx: Context): String = if (mapView(ctx) == "standard") "standard-style.json" else "region-style.json"
}
