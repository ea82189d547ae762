/*
 * Computes routes for a list of waypoints, first on a server over HTTP when a context is given and
 * the network is validated, and otherwise, or after any online failure, with the BRouter engine
 * running on the device over local segment files. The offline path builds a fresh RoutingContext,
 * runs the engine, retries once with a 16 MB budget on OutOfMemory, checks the track and renders
 * it to GeoJSON. Both paths feed the same GeoJSON text through buildSegments, summarize and
 * parseVoiceHints to fill a RouteResult. roundTrip adds up to three rotated online attempts before
 * BRouter's own round-trip mode, and loopFrom delegates to route. The lazily loaded nogo polygons
 * are shared by every call, and each buildContext call rewrites their nogoWeight.
 */
package pl.peltanor.navi.routing

import btools.router.FormatJson
import btools.router.OsmNodeNamed
import btools.router.OsmNogoPolygon
import btools.router.OsmTrack
import btools.router.RoutingContext
import btools.router.RoutingParamCollector

import java.io.File

import kotlin.math.roundToInt

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONArray
import org.json.JSONObject

import pl.peltanor.navi.Prefs
import pl.peltanor.navi.domain.GeoPoint
import pl.peltanor.navi.domain.RouteProfile
import pl.peltanor.navi.domain.RouteResult
import pl.peltanor.navi.domain.RouteSegment
import pl.peltanor.navi.domain.RoutingEngine
import pl.peltanor.navi.domain.VoiceHint

/**
 * Liczenie tras przez BRouter: online na serwerze, a bez sieci (lub przy błędzie serwera)
 * offline silnikiem BRouter wbudowanym w apkę, na plikach segmentów z [segmentDir].
 */
class BRouterEngine(
    private val segmentDir: File,
    private val profileFile: File,
    /** Plik JSON ze strefami chronionymi (nogo) dla silnika offline. Null = bez stref. */
    private val nogoFile: File? = null,
    private val ctx: android.content.Context? = null,
) : RoutingEngine {

    /**
     * The list is fixed; it does not depend on profileFile.
     */
    override fun availableProfiles(): List<String> = listOf("moto-adventure")

    /** Klient HTTP do routingu online na serwerze (długi timeout odczytu). */
    private val http by lazy {
        // Used by routeOnline unless the call is urgent, so a slow server can hold a non-urgent
        // request for up to 90 s of reading.
        OkHttpClient.Builder()
            .connectTimeout(8, java.util.concurrent.TimeUnit.SECONDS)
            .readTimeout(90, java.util.concurrent.TimeUnit.SECONDS)
            .build()
    }

    /** Klient dla pilnych zapytań: krótkie timeouty, żeby szybko przejść na liczenie offline. */
    private val httpFast by lazy {
        // callTimeout caps the whole call at 12 s, so an urgent request that stalls reaches the
        // offline fallback quickly.
        OkHttpClient.Builder()
            .connectTimeout(4, java.util.concurrent.TimeUnit.SECONDS)
            .readTimeout(10, java.util.concurrent.TimeUnit.SECONDS)
            .callTimeout(12, java.util.concurrent.TimeUnit.SECONDS)
            .build()
    }

    /** Strefa chroniona: wielokąt BRouter, czy to park, oraz jej bbox. */
    private data class Nogo(
        val polygon: OsmNogoPolygon,
        val isPark: Boolean,
        val minLon: Double, val minLat: Double, val maxLon: Double, val maxLat: Double,
    )

    /**
     * Loaded on first use and then cached for the life of this instance, so later edits to the
     * file are not seen. Any exception, such as a missing key or a bad number in any zone, drops
     * all zones, not just the bad one.
     */
    private val nogos: List<Nogo> by lazy {
        try {
            val f = nogoFile ?: return@lazy emptyList<Nogo>()
            if (!f.exists()) return@lazy emptyList<Nogo>()
            val arr = JSONArray(f.readText())
            List(arr.length()) { i ->
                val o = arr.getJSONObject(i)
                val ring = o.getJSONArray("")
                // Rings with fewer than four vertices are skipped through null and removed by
                // filterNotNull.
                if (ring.length() < 4) return@List null
                val poly = OsmNogoPolygon(true)
                poly.name = "nogo ${o.optString("", "?")}"
                poly.isNogo = true
                // The bounds start inverted, so the first vertex sets all four.
                var minLon = 180.0; var maxLon = -180.0; var minLat = 90.0; var maxLat = -90.0
                for (j in 0 until ring.length()) {
                    val p = ring.getJSONArray(j)
                    // For example, lon 19.5 becomes (199.5 × 1e6 + 0.5).toInt() = 199500000, the
                    // same shift node() applies to waypoints.
                    val lon = p.getDouble(0); val lat = p.getDouble(1)
                    if (lon < minLon) minLon = lon; if (lon > maxLon) maxLon = lon
                    if (lat < minLat) minLat = lat; if (lat > maxLat) maxLat = lat
                    // BRouter: współrzędne przesunięte do wartości dodatnich, w mikrostopniach
                    poly.addVertex(((lon + 180.0) * 1000000 + 0.5).toInt(),
                                   ((lat + 90.0) * 1000000 + 0.5).toInt())
                }
                // Runs after every vertex has been added, so the circle covers the whole ring.
                poly.calcBoundingCircle()
                // isPark depends only on whether the zone object has the key checked here, not on
                // that key's value.
                Nogo(poly, o.has(""), minLon, minLat, maxLon, maxLat)
            }.filterNotNull()
        } catch (e: Exception) {
            // A missing or unreadable file behaves like having no zones.
            emptyList()
        }
    }

    /**
     * urgent only selects the fast HTTP client. The offline path ignores it. Fewer than two points
     * throws before any network or engine work.
     */
    override suspend fun route(waypoints: List<GeoPoint>, profile: RouteProfile, urgent: Boolean): RouteResult =
        withContext(Dispatchers.Default) {
            if (waypoints.size < 2) throw IllegalArgumentException("Potrzebne min. 2 punkty")
            // Online: trasa liczona na serwerze; przy błędzie fallback offline
            ctx?.let { c ->
                if (isOnline(c)) {
                    // return@withContext leaves the block with the online result. Any exception,
                    // whether IOException, a JSON error or HTTP status, is only logged.
                    try { return@withContext routeOnline(c, waypoints, profile, urgent) }
                    catch (e: Exception) {
                        android.util.Log.w("NaviRoute",
                            "online routing nieudany, fallback offline: ${e.message}")
                    }
                }
            }
            // Also reached when ctx is null or the network has no validated internet.
            trasaOffline(waypoints, profile)   // fallback offline
        }

    /** Liczy trasę offline (BRouter na telefonie). */
    suspend fun trasaOffline(waypoints: List<GeoPoint>, profile: RouteProfile): RouteResult =
        withContext(Dispatchers.Default) {
            // The check is repeated because callers can reach this public method directly.
            if (waypoints.size < 2) throw IllegalArgumentException("Potrzebne min. 2 punkty")
            // Only the tiles that contain the waypoints are checked. A route can still pass
            // through tiles that are missing.
            sprawdzKafle(waypoints)
            // The waypoint bbox is used here only to choose which nogo zones take part.
            var cfg = buildContext(profile, bboxOf(waypoints))
            var re = btools.router.RoutingEngine(
                null, null, segmentDir, waypoints.map { node(it) }.toMutableList(), cfg,
            )
            // Runs synchronously on this coroutine's thread. Results and errors are read back from
            // re afterwards.
            re.doRun(0)
            // Przy braku pamięci powtórka z mniejszym cache zamiast komunikatu o błędzie.
            if (brakPamieci(re)) {
                android.util.Log.w("NaviRoute", "offline: brak pamięci — powtarzam z mniejszym cache")
                // 16 is the lower bound of klasaPamieci, so the retry lowers the budget only when
                // the first run used more than 16 MB.
                cfg = buildContext(profile, bboxOf(waypoints), memoryMB = 16)
                re = btools.router.RoutingEngine(
                    null, null, segmentDir, waypoints.map { node(it) }.toMutableList(), cfg,
                )
                re.doRun(0)
            }
            // Throws RoutingException with a readable message when the engine reported an error or
            // produced no usable track.
            val track = sprawdzWynik(re)
            // The same cfg is used for formatting, and the resulting GeoJSON is the single source
            // for segments, the surface summary and voice hints.
            val geo = FormatJson(cfg).format(track)
            val segments = buildSegments(geo)
            val (unpaved, paved, warnKm) = summarize(segments)
            // durationS is always 0.0 here. offline = true marks the result's origin, while
            // routeOnline passes no offline argument.
            RouteResult(
                geoJson = geo,
                distanceM = track.distance.toDouble(),
                durationS = 0.0,
                unpavedPct = unpaved,
                pavedPct = paved,
                warnKm = warnKm,
                voiceHints = parseVoiceHints(geo),
                segments = segments,
                offline = true
            )
        }

    /**
     * Online attempts use the slow client because routeOnline is called without urgent. The
     * offline branch runs only when ctx is null, the network is not validated, or all three
     * attempts threw.
     */
    suspend fun roundTrip(
        start: GeoPoint, profile: RouteProfile, distanceM: Int, points: Int = 5, angleOffset: Double = 0.0,
    ): RouteResult = withContext(Dispatchers.Default) {
        // Online: pętla z punktów na okręgu. Do 3 prób, każda z obróconymi punktami pętli.
        ctx?.let { c ->
            if (isOnline(c)) {
                for (proba in 0 until 3) {
                    // With angleOffset 0 the three tries rotate the circle by 0, 0.7 and 1.4
                    // radians.
                    val ofs = angleOffset + proba * 0.7
                    try {
                        // A failed attempt is swallowed, and only the third failure is logged.
                        return@withContext routeOnline(c,
                            roundTripWaypoints(start, distanceM, points, ofs), profile)
                    } catch (e: Exception) {
                        if (proba == 2) android.util.Log.w("NaviRoute",
                            "online pętla nieudana (3 próby), fallback offline: ${e.message}")
                    }
                }
            }
        }
        // Only the start's tile is checked, although the loop may leave it.
        sprawdzKafle(listOf(start))
        // Offline: BRouter round-trip z jednego punktu startowego; odległość i liczba
        // punktów pętli są ustawiane w kontekście trasowania.
        val mNaStopien = 111000.0
        // Integer division first: distanceM 30000 gives 5000 m, about 0.045°. distanceM 2000 gives
        // 333, which is raised to 500 m, about 0.0045°. The same degree margin is used for lon and
        // lat.
        val bboxBor = ((distanceM / 6).coerceAtLeast(500)) / mNaStopien  // ~promień + margines
        val bbox = doubleArrayOf(start.lon - bboxBor, start.lat - bboxBor,
                                 start.lon + bboxBor, start.lat + bboxBor)
        val cfg = buildContext(profile, bbox).apply {
            // Same radius value as the bbox margin above.
            roundTripDistance = (distanceM / 6).coerceAtLeast(500) // promień, m
            roundTripPoints = points
        }
        // Only the start node is passed; BRouter generates the loop points from roundTripDistance
        // and roundTripPoints.
        val re = btools.router.RoutingEngine(
            null, null, segmentDir, arrayListOf(node(start)), cfg,
            4 // tryb round-trip
        )
        re.doRun(0)
        val track = sprawdzWynik(re)
        val geo = FormatJson(cfg).format(track)
        val segments = buildSegments(geo)
        val (unpaved, paved, warnKm) = summarize(segments)
        // Positional arguments in the same order as the named ones in trasaOffline.
        RouteResult(geo, track.distance.toDouble(), 0.0, unpaved, paved, warnKm, parseVoiceHints(geo), segments, true)
    }

    /**
     * Pętla doklejona do ścieżki [prefix]: punkty round-tripu wokół [anchor] dopisane
     * za [prefix] i policzone jako zwykła trasa.
     */
    suspend fun loopFrom(prefix: List<GeoPoint>, anchor: GeoPoint,
                         profile: RouteProfile, distanceM: Int,
                         points: Int = 5, angleOffset: Double = 0.0): RouteResult {
        // The list becomes prefix, anchor, circle points, anchor, so the route runs along the
        // prefix to anchor, loops, and ends at anchor. It always has at least two points.
        return route(prefix + roundTripWaypoints(anchor, distanceM, points, angleOffset), profile)
    }

    /** Punkty pętli rozłożone na okręgu wokół startu (promień ~dystans/9, min. 400 m);
     *  pętla zaczyna się i kończy w starcie. */
    private fun roundTripWaypoints(start: GeoPoint, distanceM: Int,
                                   points: Int, angleOffset: Double): List<GeoPoint> {
        val mNaStopien = 111000.0
        // π/6 is 30° in radians, so with no offset the first loop point lies 30° counterclockwise
        // from east.
        val base = Math.PI / 6.0 + angleOffset
        // distanceM 18000 gives 2000 m, about 0.018°, while 3000 gives 333, which is raised to 400
        // m. With five points the straight-line loop is about 10 × 2000 × sin 36° ≈ 11.8 km plus
        // two 2 km spokes ≈ 15.8 km, before road detours.
        val radiusD = (distanceM / 9).coerceAtLeast(400) / mNaStopien
        // Dividing the lon offset by cos(lat) keeps the circle round in metres, for example cos
        // 52° ≈ 0.62. The 0.1 floor keeps the division bounded near the poles.
        val kosLat = Math.cos(Math.toRadians(start.lat)).coerceAtLeast(0.1)
        // Capacity covers the circle points plus the start at both ends.
        val lista = ArrayList<GeoPoint>(points + 2)
        lista.add(start)
        for (k in 0 until points) {
            // With points = 5, consecutive points are 2π/5 = 72° apart.
            val kat = base + k * 2 * Math.PI / points
            // GeoPoint takes lat first; the sin term moves north and the scaled cos term moves
            // east.
            lista.add(GeoPoint(start.lat + radiusD * Math.sin(kat),
                               start.lon + radiusD * Math.cos(kat) / kosLat))
        }
        lista.add(start)
        return lista
    }

    /** Online: POST profilu i punktów trasy na api/route.php serwera. */
    private fun routeOnline(c: android.content.Context, waypoints: List<GeoPoint>,
                            profile: RouteProfile, urgent: Boolean = false): RouteResult {
        // The server gets the whole profile text with the parameters written in, while offline
        // passes them through a map in buildContext.
        val profileTxt = buildProfileText(profile)
        // Points are joined with | in waypoint order, formatted with Locale.ROOT.
        val lonlats = waypoints.joinToString("|") {
            "".format(java.util.Locale.ROOT, it.lon, it.lat)
        }
        val body = JSONObject()
            .put("profile", profileTxt)
            .put("lonlats", lonlats)
            .put("alternativeidx", 0)
            .toString()
        // Without a stored token the header becomes just "Bearer ".
        val req = okhttp3.Request.Builder()
            .url(Prefs.serverUrl(c) + "api/route.php")
            .header("Authorization", "Bearer " + (Prefs.token(c) ?: ""))
            .post(body.toRequestBody("application/json".toMediaType()))
            .build()
        (if (urgent) httpFast else http).newCall(req).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            // The body is read before the status check so the exception can quote its first 160
            // characters. The thrown IOException is what makes route fall back offline.
            if (!resp.isSuccessful) throw java.io.IOException("HTTP ${resp.code}: ${text.take(160)}")
            // This is a substring check, not a parse. Any reply lacking that literal is rejected
            // before the parsers run.
            if (!text.contains("\"FeatureCollection\"")) {
                throw java.io.IOException("zła odpowiedź serwera: ${text.take(160)}")
            }
            // Uses the same parsers as the offline path, so a malformed body yields empty segments
            // and hints rather than an exception.
            val segments = buildSegments(text)
            val (unpaved, paved, warnKm) = summarize(segments)
            // Online duration is also always 0.0.
            return RouteResult(text, onlineDistance(text, segments), 0.0, unpaved, paved,
                warnKm, parseVoiceHints(text), segments)
        }
    }

    /** Dystans trasy z GeoJSON serwera (properties.track-length), fallback: suma odcinków. */
    private fun onlineDistance(geo: String, segments: List<RouteSegment>): Double = try {
        JSONObject(geo).getJSONArray("features").getJSONObject(0)
            .getJSONObject("properties").optString("track-length").toDouble()
    } catch (e: Exception) { segments.sumOf { it.lengthM } }

    /** Podmienia wartość `assign <nazwa>` w tekście profilu. */
    private fun replaceProfileParam(profile: String, name: String, value: String): String =
        profile.replace(Regex("(?m)^assign\\s+" + name + ""), "assign $name = $value ")

    /** Tekst profilu dla serwera z wartościami parametrów wpisanymi wprost w treść. */
    private fun buildProfileText(profile: RouteProfile): String {
        // The file is read again on every online call, so edits to it apply immediately.
        var txt = profileFile.readText()
        txt = replaceProfileParam(txt, "gravel_bias", profile.gravelBias.toString())
        // gravelBias 0.3 gives paved_bias 0.7. gravelBias itself is written unclamped.
        txt = replaceProfileParam(txt, "paved_bias", (1f - profile.gravelBias).coerceIn(0f, 1f).toString())
        txt = replaceProfileParam(txt, "terrain_bias", profile.terrainBias.coerceIn(0f, 1f).toString())
        // Online booleans are written as true/false text, while buildContext passes 1/0.
        txt = replaceProfileParam(txt, "prefer_paved", if (profile.preferPaved) "true" else "false")
        txt = replaceProfileParam(txt, "allow_motorway", if (profile.allowMotorway) "true" else "false")
        return txt
    }

    /** Aktywna sieć z dostępem do internetu i zweryfikowanym połączeniem. */
    private fun isOnline(c: android.content.Context): Boolean {
        // Returns false when the service is unavailable, there is no active network, or its
        // capabilities are null.
        val cm = c.getSystemService(android.content.Context.CONNECTIVITY_SERVICE)
            as? android.net.ConnectivityManager ?: return false
        val caps = cm.getNetworkCapabilities(cm.activeNetwork ?: return false) ?: return false
        // Both are required: INTERNET alone does not mean Android has confirmed that the network
        // actually reaches the internet.
        return caps.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            caps.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

    /** Budżet pamięci silnika: 1/4 klasy pamięci urządzenia (16..128 MB).
     *  Brak kontekstu = 64. */
    private fun klasaPamieci(): Int = (ctx?.getSystemService(
        android.content.Context.ACTIVITY_SERVICE) as? android.app.ActivityManager)
        ?.memoryClass?.div(4)?.coerceIn(16, 128) ?: 64

    /** Czy silnik przerwał liczenie z braku pamięci (OutOfMemory w komunikacie błędu). */
    private fun brakPamieci(re: btools.router.RoutingEngine): Boolean {
        // No error message means the run was not treated as out of memory.
        val msg = re.getErrorMessage() ?: return false
        return msg.contains("OutOfMemory", ignoreCase = true)
    }

    /**
     * memoryMB ≤ 0, the default -1, means the budget comes from klasaPamieci.
     */
    private fun buildContext(profile: RouteProfile, bbox: DoubleArray?,
                             memoryMB: Int = -1): RoutingContext {
        // Świeża data modyfikacji pliku profilu przed odczytem przez silnik.
        profileFile.setLastModified(System.currentTimeMillis())
        // A fresh context on every call, so settings never leak between routes apart from the
        // shared polygons' weights.
        val cfg = RoutingContext()
        // The engine loads the profile from this path.
        cfg.localFunction = profileFile.absolutePath
        val params: MutableMap<String, String> = HashMap()
        params["gravel_bias"] = profile.gravelBias.toString()
        // paved_bias jako dopełnienie gravel_bias do 1
        params["paved_bias"] = (1f - profile.gravelBias).coerceIn(0f, 1f).toString()
        params["terrain_bias"] = profile.terrainBias.coerceIn(0f, 1f).toString()
        // Offline booleans are passed as 1/0 in the parameter map.
        params["prefer_paved"] = if (profile.preferPaved) "1" else "0"
        params["allow_motorway"] = if (profile.allowMotorway) "1" else "0"
        // The map overrides the profile's parameter values for this context only.
        RoutingParamCollector().setProfileParams(cfg, params)
        cfg.turnInstructionMode = 2  // tryb instrukcji skrętów (komendy głosowe w wyniku)
        // memoryClass 256 gives 64 MB, 48 gives 12 which is raised to 16, 1024 gives 256 which is
        // capped at 128, and no context gives 64.
        cfg.memoryclass = if (memoryMB > 0) memoryMB else klasaPamieci()
        // Strefy chronione jako nogo z wagą zależną od trybu i rodzaju strefy;
        // przy znanym bboxie tylko strefy blisko trasy.
        if (profile.protectedAreas != "off" && nogos.isNotEmpty()) {
            // "off" disables zones, "hard" selects the hard weights, and any other value uses the
            // soft weights.
            val hard = profile.protectedAreas == "hard"
            // Both callers in this class pass a bbox, so the null branch is reached only from a
            // null argument.
            val aktywne = if (bbox == null) nogos else {
                nogos.filter {
                    // A bbox overlap test widened by 0.2° on each side. For a route spanning lon
                    // 19.0–19.5, a zone with maxLon 18.85 is kept, while one ending at 18.7 is
                    // dropped.
                    it.maxLon >= bbox[0] - NOGO_MARGIN && it.minLon <= bbox[2] + NOGO_MARGIN &&
                        it.maxLat >= bbox[1] - NOGO_MARGIN && it.minLat <= bbox[3] + NOGO_MARGIN
                }
            }
            if (aktywne.isNotEmpty()) {
                for (n in aktywne)
                    // Hard mode gives parks 1000 and other zones NaN. Soft mode gives parks 100
                    // and other zones 300.
                    n.polygon.nogoWeight = when {
                        hard && n.isPark -> 1000.0
                        hard -> Double.NaN
                        n.isPark -> 100.0
                        else -> 300.0
                    }
                // Set only when at least one zone matches; otherwise nogopoints keeps its
                // RoutingContext default.
                cfg.nogopoints = ArrayList<OsmNodeNamed>(aktywne.map { it.polygon })
            }
        }
        return cfg
    }

    // ---- BRouter ↔ GeoPoint ----

    /** Zwraca znalezioną trasę albo rzuca RoutingException z czytelnym komunikatem. */
    private fun sprawdzWynik(re: btools.router.RoutingEngine): OsmTrack {
        val track = re.getFoundTrack()
        val msg = re.getErrorMessage()
        // A track counts as empty when it is null, has null or fewer than two nodes, or has
        // non-positive distance.
        val pusty = track == null || track.nodes == null ||
            track.nodes.size < 2 || track.distance <= 0
        // An error message rejects the result even if a track was returned.
        if (msg != null || pusty) {
            // widać w logcacie, co silnik offline naprawdę zwrócił (błąd vs brak trasy)
            android.util.Log.w("NaviRoute", "offline BRouter bez trasy: err=$msg, pusty=$pusty")
            throw RoutingException(czytelnyBlad(msg))
        }
        // pusty being false guarantees that track is non-null here.
        return track!!
    }

    /**
     * Branches are tried in order and the first substring match wins, so a message containing
     * "target" gets the no-access text unless an earlier branch matched.
     */
    private fun czytelnyBlad(err: String?): String = when {
        err == null ->
            "Nie udało się policzyć trasy na telefonie (silnik nie zwrócił trasy)"
        err.contains("not found") && err.contains("datafile") -> {
            // The first regex match in the error, if any, is appended in parentheses.
            val plik = Regex("").find(err)?.value
            val dopisek = plik?.let { " ($it)" } ?: ""
            "Brak kafli do liczenia tras$dopisek — wejdź w Ustawienia → Regiony offline i dobierz je"
        }
        err.contains("not mapped in existing datafile") ->
            "Któryś punkt leży poza terenem z pobranymi danymi — przesuń go albo dobierz region"
        err.contains("island") || err.contains("no track found") || err.contains("target") ->
            "Nie ma legalnego przejazdu do jednego z punktów — przesuń go bliżej drogi"
        err.contains("OutOfMemory", ignoreCase = true) ->
            "Za mało pamięci na policzenie tak długiej trasy offline — podziel ją na krótsze odcinki"
        else -> "Trasa nieobliczona offline: $err"
    }

    /** Przed liczeniem sprawdza, czy są niepuste pliki kafli (5°) dla wszystkich punktów. */
    private fun sprawdzKafle(waypoints: List<GeoPoint>) {
        // distinct means several points in the same tile are checked once.
        val potrzebne = waypoints.map { nazwaKafla(it.lon, it.lat) }.distinct()
        // An existing file of length zero counts as missing, like a file that does not exist.
        val braki = potrzebne.filter { !File(segmentDir, it + "").let { f -> f.exists() && f.length() > 0 } }
        if (braki.isNotEmpty()) {
            throw RoutingException("Brak kafli do liczenia tras (${braki.joinToString(", ")}) — " +
                "wejdź w Ustawienia → Regiony offline i dobierz je. " +
                "Mapa może być pobrana, a kafle nie.")
        }
    }

    private fun nazwaKafla(lon: Double, lat: Double): String {
        // floor rounds toward negative infinity, so lon 19.9 gives 15 and lon -3.2 gives
        // floor(-0.64) = -1, then -5. The value is the cell's south-west corner on a 5° grid.
        val east = Math.floor(lon / 5.0).toInt() * 5
        val north = Math.floor(lat / 5.0).toInt() * 5
        // Only the magnitude is printed; the sign is carried by the prefix chosen from it.
        val lonMin = if (east < 0) -east else east
        val latMin = if (north < 0) -north else north
        val lonPrefix = if (east < 0) "" else ""
        val latPrefix = if (north < 0) "" else ""
        return "$lonPrefix${lonMin}_$latPrefix$latMin"
    }

    /**
     * The bounds start inverted, so the first point sets all four. The result order [minLon,
     * minLat, maxLon, maxLat] matches the indices used in buildContext's filter.
     */
    private fun bboxOf(pts: List<GeoPoint>): DoubleArray {
        var minLon = 180.0; var minLat = 90.0; var maxLon = -180.0; var maxLat = -90.0
        for (p in pts) {
            if (p.lon < minLon) minLon = p.lon
            if (p.lon > maxLon) maxLon = p.lon
            if (p.lat < minLat) minLat = p.lat
            if (p.lat > maxLat) maxLat = p.lat
        }
        return doubleArrayOf(minLon, minLat, maxLon, maxLat)
    }

    /**
     * Same micro-degree shift as the nogo vertices, for example lat 52.25 becomes 142250000.
     */
    private fun node(p: GeoPoint): OsmNodeNamed =
        OsmNodeNamed().apply {
            ilon = ((p.lon + 180.0) * 1000000 + 0.5).toInt()
            ilat = ((p.lat + 90.0) * 1000000 + 0.5).toInt()
            name = ""
        }

    /** Komendy głosowe z `properties.voicehints`; pozycja komendy to punkt
     *  z `geometry.coordinates` o podanym indeksie. */
    private fun parseVoiceHints(geoJson: String): List<VoiceHint> = try {
        // Only the first feature is read.
        val feature = JSONObject(geoJson).getJSONArray("features").getJSONObject(0)
        val coords = feature.getJSONObject("geometry").getJSONArray("coordinates")
        val vh = feature.getJSONObject("properties").optJSONArray("voicehints")
            ?: return emptyList()
        // Each hint array holds a coordinate index and a command, optionally followed by a
        // roundabout exit and a distance.
        List(vh.length()) { i ->
            val a = vh.getJSONArray(i)
            val idx = a.getInt(0)
            val cmd = a.getInt(1)
            val exit = if (a.length() > 2) a.optInt(2) else 0
            val dist = if (a.length() > 3) a.optDouble(3) else 0.0
            // Hints pointing outside the geometry are dropped rather than failing the whole list.
            if (idx !in 0 until coords.length()) return@List null
            val c = coords.getJSONArray(idx)
            // GeoJSON coordinates are [lon, lat], passed in that order.
            VoiceHint(c.getDouble(0), c.getDouble(1), cmd, dist, polishCommand(cmd, exit), exit)
        }.filterNotNull()
    } catch (_: Exception) { emptyList() }

    /** Komenda BRouter -> polski komunikat głosowy; nieznane komendy dają pusty tekst. */
    private fun polishCommand(cmd: Int, exit: Int): String = when (cmd) {
        100 -> "dojechałeś do celu"
        1 -> "jedź prosto"
        2 -> "skręć w lewo"
        3 -> ""
        4 -> "ostro w lewo"
        5 -> "skręć w prawo"
        6 -> ""
        7 -> "ostro w prawo"
        8, 17 -> ""
        9, 18 -> ""
        10, 11, 15 -> ""
        12 -> ""
        // A positive exit number is spoken with the roundabout. Otherwise only entry onto the
        // roundabout is announced.
        13, 14 -> if (exit > 0) "rondo, " + exit + "" else "wjedź na rondo"
        16 -> ""
        else -> ""
    }

    /** Odcinki trasy z `properties.messages` (tagi drogi, dystans, wysokość) dopasowane
     *  do punktów `geometry.coordinates`. */
    private fun buildSegments(geoJson: String): List<RouteSegment> = try {
        // Only the first feature is parsed.
        val feature = JSONObject(geoJson).getJSONArray("features").getJSONObject(0)
        val coords = feature.getJSONObject("geometry").getJSONArray("coordinates")
        val messages = feature.getJSONObject("properties").optJSONArray("messages")
            ?: return emptyList()

        // The first row names the columns, so each index is found by name and column order does
        // not matter.
        val header = messages.getJSONArray(0)
        val headerCount = header.length()
        val lonIdx = (0 until headerCount).firstOrNull { header.getString(it) == "Longitude" } ?: -1
        val latIdx = (0 until headerCount).firstOrNull { header.getString(it) == "Latitude" } ?: -1
        val distIdx = (0 until headerCount).firstOrNull { header.getString(it) == "Distance" } ?: -1
        val eleIdx = (0 until headerCount).firstOrNull { header.getString(it) == "Elevation" } ?: -1
        val tagsIdx = (0 until headerCount).firstOrNull { header.getString(it) == "WayTags" } ?: -1
        // Elevation is optional; without the other four columns no segments are built.
        if (lonIdx < 0 || latIdx < 0 || distIdx < 0 || tagsIdx < 0) return emptyList()

        val n = coords.length()
        val xorig = DoubleArray(n) { coords.getJSONArray(it).getDouble(0) }
        val yorig = DoubleArray(n) { coords.getJSONArray(it).getDouble(1) }
        // Rounded to integer micro-degrees to match the integer lon/lat in the messages, for
        // example 19.123456 becomes 19123456.
        val ix = IntArray(n) { Math.round(xorig[it] * 1e6).toInt() }
        val iy = IntArray(n) { Math.round(yorig[it] * 1e6).toInt() }
        val startM = DoubleArray(n)
        // Cumulative great-circle distance along the geometry, with startM[0] = 0.
        for (i in 1 until n) startM[i] = startM[i - 1] + haversineM(yorig[i-1], xorig[i-1], yorig[i], xorig[i])

        val result = ArrayList<RouteSegment>(messages.length() - 1)
        // The search position only moves forward, so each message matches a point after the
        // previous match.
        var searchIdx = 0
        // messages[0] = nagłówek; messages[1..] = komunikaty kolejnych węzłów
        for (m in 1 until messages.length()) {
            val msg = messages.getJSONArray(m)
            // Rows with unparsable coordinates are skipped without moving searchIdx.
            val msgLon = msg.optString(lonIdx).toIntOrNull() ?: continue
            val msgLat = msg.optString(latIdx).toIntOrNull() ?: continue
            // A missing or unparsable distance counts as 0 in the summary.
            val distM = msg.optString(distIdx).toDoubleOrNull() ?: 0.0
            val ele = if (eleIdx >= 0) msg.optString(eleIdx).toDoubleOrNull() ?: Double.NaN else Double.NaN
            val tags = parseTags(msg.optString(tagsIdx))
            val from = searchIdx
            val nearest = findForward(ix, iy, msgLon, msgLat, from)
            searchIdx = if (nearest > from) nearest else from
            // Covers the previous match through the current one inclusive, so neighbouring
            // segments share an endpoint. For example, matches 4 then 9 give points 4..9. When no
            // later point exists the segment is the single point at from.
            val segCoords = (from..searchIdx).map { doubleArrayOf(xorig[it], yorig[it]) }
            result.add(RouteSegment(
                coords = segCoords,
                lengthM = distM,
                kmFromStart = startM[from] / 1000.0,
                tags = tags,
                warn = isWarn(tags),
                eleM = ele,
            ))
        }
        result
    } catch (e: Exception) { emptyList() }

    private fun haversineM(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1); val dLon = Math.toRadians(lon2 - lon1)
        val a = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
                Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *
                Math.sin(dLon / 2) * Math.sin(dLon / 2)
        // Mean Earth radius in metres. 0.001° of latitude comes out at about 111 m.
        return 6371000.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a))
    }

    /** Indeks punktu geometrii dla węzła komunikatu, szukany za [from]: najpierw pierwszy
     *  punkt w odległości ±2 mikrostopni, inaczej najbliższy punkt; gdy brak, [from]. */
    private fun findForward(ix: IntArray, iy: IntArray, lon: Int, lat: Int, from: Int): Int {
        // The first pass returns the first point within 2 micro-degrees on both axes, even if a
        // closer one comes later.
        for (i in (from + 1) until ix.size) {
            if (Math.abs(ix[i] - lon) <= 2 && Math.abs(iy[i] - lat) <= 2) return i
        }
        // Squares are taken in Long because a 360° difference is 360e6 micro-degrees, whose square
        // far exceeds Int.
        var best = -1
        var bestDist = Long.MAX_VALUE
        for (i in (from + 1) until ix.size) {
            val dx = (ix[i] - lon).toLong(); val dy = (iy[i] - lat).toLong()
            val d = dx * dx + dy * dy
            if (d < bestDist) { bestDist = d; best = i }
        }
        // best stays -1 only when from is the last index, so from is returned unchanged.
        return if (best >= 0) best else from
    }

    private fun parseTags(wayTags: String): Map<String, String> {
        val out = HashMap<String, String>()
        // Each piece is split at its first separator only (limit = 2), pieces with an empty key
        // are dropped, and a repeated key keeps its last value.
        for (kv in wayTags.split(*charArrayOf())) {
            val parts = kv.split(*charArrayOf(), limit = 2)
            if (parts.size == 2 && parts[0].isNotEmpty()) out[parts[0]] = parts[1]
        }
        return out
    }

    /**
     * A missing tag gives null, which is in neither set.
     */
    private fun isWarn(t: Map<String, String>): Boolean =
        t["smoothness"] in WARN_SMOOTHNESS || t["surface"] in WARN_SURFACE

    /**
     * Shares are of total lengthM. highway=track with no surface tag counts as unpaved. For 10 km
     * with 3 km gravel, 6 km asphalt and 1 km untagged the result is 30, 60, so the two need not
     * sum to 100. Warning length is returned in km.
     */
    private fun summarize(segments: List<RouteSegment>): Triple<Int, Int, Double> {
        var total = 0.0; var unpaved = 0.0; var paved = 0.0; var warn = 0.0
        for (s in segments) {
            total += s.lengthM
            val surf = s.tags["surface"]
            val hw = s.tags["highway"]
            if (surf in UNPAVED_SET || (hw == "track" && surf == null)) unpaved += s.lengthM
            if (surf in PAVED_SET) paved += s.lengthM
            if (s.warn) warn += s.lengthM
        }
        // Guards against dividing by zero when there are no segments or all lengths are 0.
        if (total <= 0) return Triple(0, 0, 0.0)
        return Triple((unpaved * 100 / total).roundToInt(), (paved * 100 / total).roundToInt(), warn / 1000.0)
    }

    /**
     * The sets hold OSM surface and smoothness tag values that are matched exactly.
     */
    private companion object {
        /** Margines (w stopniach) przy doborze stref chronionych do bboxa trasy. */
        const val NOGO_MARGIN = 0.2

        val UNPAVED_SET = setOf("unpaved", "gravel", "fine_gravel", "compacted", "dirt", "ground",
            "earth", "", "sand", "grass", "grass_paver", "pebblestone", "clay")
        val PAVED_SET = setOf("asphalt", "concrete", "paved", "paving_stones", "metal", "sett", "cobblestone")
        val WARN_SMOOTHNESS = setOf("impassable", "", "very_horrible", "horrible")
        val WARN_SURFACE = setOf("sand", "")
    }
}
