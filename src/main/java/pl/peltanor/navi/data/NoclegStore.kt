package pl.peltanor.navi.data

import android.content.Context
import pl.peltanor.navi.Prefs
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * Klient warstwy noclegowej (Nocleg).
 * Lista miejsc (places.json) trzymana w cache per region,
 * zdjęcia i arkusze info doładowywane leniwie.
 */
object NoclegStore {

    private val http by lazy {
        OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .addInterceptor(Klient.naglowek)      // nagłówek klienta na wszystkie żądania Nocleg
            .build()
    }

    // Krótkie limity czasu dla walidacji If-Modified-Since
    private val walidator by lazy {
        OkHttpClient.Builder()
            .connectTimeout(3, TimeUnit.SECONDS)
            .readTimeout(5, TimeUnit.SECONDS)
            .addInterceptor(Klient.naglowek)
            .build()
    }

    // ====== Grupy filtrow ======
    // id, emoji, nazwa. "inne" zgarnia wszystko spoza zsynchronizowanych grup.
    val GROUPS: List<Triple<String, String, String>> = listOf(
        Triple("camping", "🏕", "Campingi / pola namiotowe"),
        Triple("dziko", "⛺", "Dzikie / biwaki"),
        Triple("widok", "🔭", "Punkty widokowe"),
        Triple("wiata", "🛖", "Wiaty"),
        Triple("piknik", "🧺", "Pikniki / stoliki"),
        Triple("natura", "🌲", "Park / teren naturalny"),
        Triple("gospodarz", "🏠", "Nocleg u gospodarza"),
        Triple("kamper", "🚐", "Postoje kamperowe"),
        Triple("parking", "🅿", "Parkingi"),
        Triple("paliwo", "⛽", "Stacje paliw"),
        Triple("serwis", "🔧", "Serwis / energia"),
        Triple("pomnik", "🌳", "Pomniki przyrody"),
        Triple("historia", "🕯", "Ślady historii"),
        Triple("inne", "📍", "Inne")
    )

    // Mniejsze obrazy dla drobnych spotow
    val MINOR_GROUPS: Set<String> = setOf("wiata", "piknik", "parking", "serwis", "kamper")

    // Mapowanie typ (kod) -> grupa (dla miejsc zsynchronizowanych bez pola grupa)
    fun group(typ: String): String = when (typ) {
        "C" -> "camping"
        "DS" -> "dziko"
        "P", "PJ" -> "parking"
        "EP", "ASS" -> "serwis"
        "AR" -> "kamper"
        "PN", "APN" -> "natura"
        "ACC_P", "ACC_PR", "ACC_G" -> "gospodarz"
        else -> "inne"
    }

    /** Grupa miejsca: pole z serwera, a gdy puste (stare cache) – wg typ. */
    fun groupOf(p: Place): String = p.grupa.ifEmpty { group(p.typ) }

    /** Grupy wybrał togglem = widoczne. Plus ewentualnie „Must-visit” zawsze. */
    fun visible(p: Place, enabled: Set<String>, mseeAlways: Boolean): Boolean =
        groupOf(p) in enabled || (mseeAlways && p.status == "must_see")

    data class Place(
        val id: String,
        val nazwa: String,
        val typ: String,       // np. EP, C
        val typOpis: String,   // opis typu
        val lat: Double,
        val lng: Double,
        val opis: String,
        val ville: String,     // miasto, pusty gdy niepodane
        val ocena: String,     // ocena, pusta gdy brak
        val hasPhoto: Boolean,
        // grupa/status z serwera (puste u starych cache -> fallback w runtime)
        val grupa: String = "",
        val status: String = ""
    )

    private fun dir(ctx: Context, region: String): File =
        File(ctx.filesDir, "nocleg/$region").apply { mkdirs() }

    private fun placesFile(ctx: Context, region: String) = File(dir(ctx, region), "places.json")
    fun photoFile(ctx: Context, region: String, id: String) =
        File(dir(ctx, region), "photo-$id.jpg")
    private fun infoFile(ctx: Context, region: String, id: String) =
        File(dir(ctx, region), "info-$id.json")
    private fun wersjaFile(ctx: Context, region: String) = File(dir(ctx, region), "places.wersja")

    // Interwały walidacji z serwerem (300 s / 30 min)
    private const val SPRAWDZAJ_CO_MS = 5 * 60_000L
    private const val WALIDUJ_CO_MS = 30 * 60_000L

    // GET URL z tokenem (api/nocleg.php?...&token=...)
    private fun url(ctx: Context, region: String, what: String, id: String? = null): String {
        val tok = Prefs.token(ctx).orEmpty()
        val idPart = if (id != null) "&id=$id" else ""
        return "${Prefs.serverUrl(ctx)}api/nocleg.php?region=$region&what=$what$idPart&token=$tok"
    }

    /** Kasuje cache listy miejsc regionu (zdjęcia i info zostają). */
    fun invalidate(ctx: Context, region: String) {
        placesFile(ctx, region).delete()
        wersjaFile(ctx, region).delete()
        znacznikFile(ctx, region).delete()
        ostatnieSprawdzenie.remove(region)
    }

    // Throttling per region (cache w pamięci per proces)
    private val ostatnieSprawdzenie = java.util.concurrent.ConcurrentHashMap<String, Long>()

    // ====== Ładowanie ======

    /** Pobiera places.json do cache, gdy go nie ma lub wersja na serwerze się zmieniła. */
    suspend fun downloadIfNeeded(ctx: Context, region: String) = withContext(Dispatchers.IO) {
        val f = placesFile(ctx, region)
        val wf = wersjaFile(ctx, region)
        var sw: Pair<String, Long>? = null

        if (f.exists()) {
            // Throttling 5 min
            val nowMs = System.currentTimeMillis()
            // Only a region whose places.json already exists is throttled; the first download is
            // never held back. The timestamp is stored before the version request, so a failed
            // request still waits the full 5 minutes before the next try.
            if (nowMs - (ostatnieSprawdzenie[region] ?: 0L) < SPRAWDZAJ_CO_MS) return@withContext
            ostatnieSprawdzenie[region] = nowMs

            // Pytamy serwer o wersję; bez niej niczego nie rusz
            sw = pobierzWersje(ctx, region) ?: return@withContext
            // Wersje takie same -> cache aktualny, nic nie rób
            if (sw.first == runCatching { wf.readText() }.getOrNull()) return@withContext
            // Wersje różne -> najpierw tania synchronizacja różnicowa (zmiany)
            if (synchronizujRoznicowo(ctx, region)) return@withContext
        }

        // Pierwsze pobranie całości (lub zapasowo gdy sync się nie udał)
        if (sw == null) sw = pobierzWersje(ctx, region)
        // Reached on first download or when delta sync failed. If the version request fails here,
        // sw stays null and the list is still saved, but no version or marker is written, so the
        // next check has no version to match and no marker for delta sync.
        val r = try { http.newCall(Request.Builder().url(url(ctx, region, "places")).build()).execute() }
                catch (e: Exception) { return@withContext }
        try {
            r.use {
                if (it.isSuccessful) {
                    val bytes = it.body?.bytes()
                    // Only a body starting with '[' (a JSON array) replaces the cache. An error
                    // object or an empty body leaves the old list untouched.
                    if (bytes != null && bytes.isNotEmpty() && bytes[0] == '['.code.toByte()) {
                        f.writeBytes(bytes)                              // cała lista na dysk
                        // Zapamiętaj „wersja + znacznik” od razu po pełnym pobraniu
                        sw?.let { (w, czas) ->
                            runCatching { wf.writeText(w) }
                            // A time of 0 means the server sent no "czas". No marker is written
                            // then, and synchronizujRoznicowo will refuse delta sync until a later
                            // full download stores one.
                            if (czas > 0) zapiszZnacznik(ctx, region, czas)
                        }
                    }
                }
            }
        } catch (e: Exception) { }
    }

    // Znacznik „do kiedy synchronizowano” – do zmiany/od.
    private fun znacznikFile(ctx: Context, region: String) = File(dir(ctx, region), "places.sync")

    private fun zapiszZnacznik(ctx: Context, region: String, doKiedy: Long) {
        runCatching { znacznikFile(ctx, region).writeText(doKiedy.toString()) }
    }

    // Czyta wersję (?what=wersja): lekki JSON {"wersja":"...","czas":N}.
    // Zwraca para(wersja, czas) lub null przy błędzie.
    private fun pobierzWersje(ctx: Context, region: String): Pair<String, Long>? {
        val r = try { http.newCall(Request.Builder().url(url(ctx, region, "wersja")).build()).execute() }
                catch (e: Exception) { return null }
        return try {
            r.use {
                if (!it.isSuccessful) return null
                val j = JSONObject(it.body?.string() ?: return null)
                val w = j.optString("wersja").ifEmpty { return null }
                w to j.optLong("czas", 0)
            }
        } catch (e: Exception) { null }
    }

    // Tanio: pobiera listę zmian od ostatniej synchronizacji (?what=zmiany&od=)
    // i łaczy z lokalnym cache miejsc. Ustawia nową wersję. Fallback -> false (pełne pobranie).
    private fun synchronizujRoznicowo(ctx: Context, region: String): Boolean {
        val od = runCatching { znacznikFile(ctx, region).readText().trim().toLong() }.getOrNull()
        // A missing, unreadable or non-positive marker returns false, which makes the caller fall
        // back to a full download.
        if (od == null || od <= 0) return false      // brak znacznika -> trzeba pełne
        val r = try { http.newCall(Request.Builder().url(url(ctx, region, "zmiany") + "&od=" + od).build()).execute() }
                catch (e: Exception) { return false }
        return try {
            r.use {
                if (!it.isSuccessful) return false
                val j = JSONObject(it.body?.string() ?: return false)
                // "pelny" set to true means the server wants a full download, so the cached list
                // is left as it is.
                if (j.optBoolean("pelny", false)) return false    // serwer: zbyt stare -> pełne
                if (!j.has("zmienione")) return false
                val f = placesFile(ctx, region)
                val stare = JSONArray(f.readText())
                val usunieteArr = j.optJSONArray("usuniete")
                // A missing "usuniete" gives an empty list. The !! is never reached then, because
                // the range is empty.
                val usuniete = (0 until (usunieteArr?.length() ?: 0)).map { usunieteArr!!.optString(it) }
                val zmienione = j.optJSONArray("zmienione") ?: JSONArray()
                val scalone = SynchronizacjaMiejsc.scal(stare, zmienione, usuniete)
                // test bezpieczeństwa: rozmiar ≈ serwer -> zapisz, inaczej fallback do pełnego
                if (!SynchronizacjaMiejsc.zgadzaSie(scalone, j.optInt("miejsc", 0))) return false
                f.writeText(scalone.toString())
                // If "do" is missing, the old marker is kept, so the next delta asks from the same
                // point again.
                zapiszZnacznik(ctx, region, j.optLong("do", od))
                // wersja: dociągnięta osobnym zapytaniem – odśwież dla spójności walidacji
                pobierzWersje(ctx, region)?.let { (w, _) -> runCatching { wersjaFile(ctx, region).writeText(w) } }
                // Any exception in the steps above, for example a corrupt local places.json,
                // returns false from the catch below.
                true
            }
        } catch (e: Exception) { false }
    }

    /** Lista miejsc z cache (bez ruchu sieciowego po zapisaniu). */
    suspend fun load(ctx: Context, region: String): List<Place>? = withContext(Dispatchers.IO) {
        val f = placesFile(ctx, region)
        if (!f.exists()) return@withContext null
        try {
            // If any record fails to parse, the whole list is dropped and the function returns
            // null. It does not return a partial list.
            val arr = JSONArray(f.readText())
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                Place(
                    id = o.optString("id"),
                    nazwa = o.optString("nazwa"),
                    typ = o.optString("typ"),
                    typOpis = o.optString("typ_opis"),
                    lat = o.optDouble("lat"),
                    lng = o.optDouble("lng"),
                    opis = o.optString("opis_pl").ifEmpty { o.optString("opis") },
                    ville = o.optString("ville"),
                    ocena = o.optString("ocena"),
                    hasPhoto = o.optString("zdjecie").isNotEmpty(),  // serwer: zdjecie=id/pusty
                    grupa = o.optString("grupa"),                    // nowe (puste u starych cache)
                    status = o.optString("status")
                )
            }
        } catch (e: Exception) { null }
    }

    // Walidacja If-Modified-Since (304 -> bez transferu, 200 -> odśwież cache)
    private fun odswiezJesliZmienione(ctx: Context, adres: String, f: File) {
        if (!Geocoder.isOnline(ctx)) return
        val nowMs = System.currentTimeMillis()
        synchronized(ostatniaWalidacja) {
            // Checks are throttled per file path, at most once per 30 minutes. The timestamp is
            // set before the request, so a failed request also counts toward the wait.
            if (nowMs - (ostatniaWalidacja[f.absolutePath] ?: 0L) < WALIDUJ_CO_MS) return
            ostatniaWalidacja[f.absolutePath] = nowMs
        }
        val r = try {
            val req = Request.Builder().url(adres)
                .header("If-Modified-Since", dataHttp(f.lastModified())).build()
            walidator.newCall(req).execute()
        } catch (e: Exception) { return }       // brak sieci -> cache (trafienie)
        try {
            r.use {
                // A 304 or any error status keeps the cached file, and the caller returns it
                // either way.
                if (it.code == 304 || !it.isSuccessful) return   // bez transferu
                val bytes = it.body?.bytes() ?: return
                // Bodies under 100 bytes are treated as an error reply and never overwrite the
                // cache.
                if (bytes.size < 100) return          // błędny śmieć -> zostaw cache
                zapisz(f, bytes, it.header("Last-Modified"))
            }
        } catch (e: Exception) { }
    }

    private val ostatniaWalidacja = HashMap<String, Long>()

    private fun zapisz(f: File, bytes: ByteArray, lastModified: String?) {
        f.writeBytes(bytes)
        // A new SimpleDateFormat is built on every call, so no instance is shared between threads.
        // An unparsable header leaves the mtime as the write time.
        val ms = lastModified?.let { runCatching { formatHttp().parse(it)?.time }.getOrNull() }
        if (ms != null && ms > 0) f.setLastModified(ms)
    }

    // Format daty HTTP (RFC 1123) z GMT – do If-Modified-Since
    private fun formatHttp(): java.text.SimpleDateFormat =
        java.text.SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", java.util.Locale.US)
            .apply { timeZone = java.util.TimeZone.getTimeZone("GMT") }
    private fun dataHttp(ms: Long): String = formatHttp().format(java.util.Date(ms))

    suspend fun fetchPhoto(ctx: Context, region: String, id: String): File? =
        withContext(Dispatchers.IO) {
            val f = photoFile(ctx, region, id)
            val adres = url(ctx, region, "photo", id)
            // A zero-length file is treated as absent and downloaded again from scratch.
            if (f.exists() && f.length() > 0) {
                odswiezJesliZmienione(ctx, adres, f)        // zdjęcie potrafi się zmienić
                return@withContext f
            }
            val r = try { http.newCall(Request.Builder().url(adres).build()).execute() }
                    catch (e: Exception) { return@withContext null }
            try {
                r.use {
                    if (!it.isSuccessful) return@withContext null      // np. 404 – brak zdjęcia
                    val bytes = it.body?.bytes() ?: return@withContext null
                    // Under 100 bytes counts as no photo. Nothing is written, so the next call
                    // tries again.
                    if (bytes.size < 100) return@withContext null
                    zapisz(f, bytes, it.header("Last-Modified"))
                }
            } catch (e: Exception) { return@withContext null }
            f
        }

    /** Pobiera (cache) zdjęcie z galerii miejsca. null przy błędzie. */
    suspend fun fetchGalleryPhoto(ctx: Context, region: String, zdjecieId: Int): File? =
        withContext(Dispatchers.IO) {
            val f = File(dir(ctx, region), "gal-$zdjecieId.jpg")
            val adres = url(ctx, region, "galeria", zdjecieId.toString())
            if (f.exists() && f.length() > 0) {
                odswiezJesliZmienione(ctx, adres, f)
                return@withContext f
            }
            val r = try { http.newCall(Request.Builder().url(adres).build()).execute() }
                    catch (e: Exception) { return@withContext null }
            try {
                r.use {
                    if (!it.isSuccessful) return@withContext null
                    val bytes = it.body?.bytes() ?: return@withContext null
                    if (bytes.size < 100) return@withContext null
                    zapisz(f, bytes, it.header("Last-Modified"))
                }
            } catch (e: Exception) { return@withContext null }
            f
        }

    /** Pobiera (cache) arkusz info miejsca. Zwraca JSONObject z polami arkusza. */
    suspend fun fetchInfo(ctx: Context, region: String, id: String): JSONObject? =
        withContext(Dispatchers.IO) {
            val f = infoFile(ctx, region, id)
            if (f.exists()) {
                odswiezJesliZmienione(ctx, url(ctx, region, "info", id), f)
                // A cached file that is not valid JSON is deleted and fetched again below.
                try { return@withContext JSONObject(f.readText()) }
                catch (e: Exception) { f.delete() }
            }
            val r = try { http.newCall(Request.Builder().url(url(ctx, region, "info", id)).build()).execute() }
                    catch (e: Exception) { return@withContext null }
            try {
                r.use {
                    if (!it.isSuccessful) return@withContext null
                    val s = it.body?.string() ?: return@withContext null
                    val json = JSONObject(s)
                    // An error object from the server is returned as null and is not cached, so a
                    // later call asks again.
                    if (json.has("error")) return@withContext null
                    f.writeText(s)
                    json
                }
            } catch (e: Exception) { null }
        }

    /** Tworzy GeoJSON pinezek (id miejsca w properties feature). */
    fun geoJson(places: List<Place>, enabled: Set<String>, mseeAlways: Boolean = true): String {
        val sb = StringBuilder("""{"type":"FeatureCollection","features":[""")
        var first = true
        for (p in places) {
            if (!visible(p, enabled, mseeAlways)) continue
            val g = groupOf(p)
            val msee = p.status == "must_see"
            val icon = if (msee) "nocleg-msee" else "nocleg-$g"
            // Must-visit places are never marked minor, even when their group is in MINOR_GROUPS.
            val minor = if (!msee && g in MINOR_GROUPS) 1 else 0
            // "sort": 0 dla Must-visit, 1 dla pozostałych miejsc
            val sort = if (msee) 0 else 1
            // A comma is placed before every feature except the first, so skipped places leave no
            // stray separators.
            if (!first) sb.append(',') else first = false
            // id is inserted without JSON escaping, so a quote or backslash in an id would produce
            // invalid GeoJSON. Coordinates are written lng first, then lat, as GeoJSON requires.
            sb.append("""{"type":"Feature","properties":{"id":"${p.id}","icon":"$icon",""")
                .append(""""minor":$minor,"sort":$sort},""")
                .append(""""geometry":{"type":"Point","coordinates":[${p.lng},${p.lat}]}}""")
        }
        sb.append("]}")
        return sb.toString()
    }

    /** Krótka nazwa grupy do UI. */
    fun krotkaNazwa(grupa: String): String = when (grupa) {
        "camping" -> "Campingi"
        "dziko" -> "Dzikie"
        "widok" -> "Widokowe"
        "wiata" -> "Wiaty"
        "piknik" -> "Stoliki"
        "natura" -> "Natura"
        "gospodarz" -> "Gospodarze"
        "kamper" -> "Kampery"
        "parking" -> "Parkingi"
        "paliwo" -> "Paliwo"
        "serwis" -> "Serwis"
        "pomnik" -> "Pomniki"
        "historia" -> "Historia"
        else -> "Inne"
    }
}
