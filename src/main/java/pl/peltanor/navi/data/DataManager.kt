package pl.peltanor.navi.data

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import org.maplibre.android.geometry.LatLngBounds
import pl.peltanor.navi.ApiClient
import pl.peltanor.navi.Prefs
import pl.peltanor.navi.RegionInfo
import pl.peltanor.navi.UnauthorizedException

/**
 * Magazyn danych na telefonie:
 *  - spis pobranych regionów + gdzie co leży (mapa lokalna vs podgląd serwerowy),
 *  - adres źródła mapy dla aktualnego widoku (offline / online / auto pmtiles://),
 *  - pobieranie regionu (strumieniowo, buforem 64 KB).
 */
class DataManager(private val ctx: Context) {

    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .addInterceptor(Klient.naglowek)
        .build()

    /** Gotowe pliki mapowe żyją w prywatnym katalogu danych aplikacji. */
    fun getDir(): File = ctx.filesDir

    fun file(name: String): File = File(getDir(), name)

    /** Segmenty routingu leżą w tym samym katalogu co mapy. */
    fun segmentsDir(): File = getDir()

    fun profileFile(): File = file("moto-adventure.brf")

    /** Plik mapy aktywnego regionu (bez wybranego regionu: region.pmtiles). */
    fun pmtilesFile(): File = file(Prefs.activeRegion(ctx)?.let { "$it.pmtiles" } ?: "region.pmtiles")

    /** Podgląd całej Polski — żywi warstwę ZRODLO_LITE ze stylu. */
    fun polandLiteFile(): File = file(POLAND_LITE)

    fun maPolskePogladowa(): Boolean = polandLiteFile().let { it.exists() && it.length() > 1024 }

    /**
     * Obrys (W,S,E,N) z nagłówka PMTiles. Null bez pliku/nagłówka.
     */
    fun pmtilesBounds(f: File = pmtilesFile()): DoubleArray? {
        return try {
            // A PMTiles header is 127 bytes. Shorter files can't hold the bounds read below.
            if (!f.exists() || f.length() < 127) return null
            val buf = ByteArray(127)
            RandomAccessFile(f, "r").use { it.readFully(buf) }
            if (String(buf, 0, 7, Charsets.US_ASCII) != "PMTiles") return null
            // Bounds are stored as int32 little-endian in units of 1e-7 degree at offsets
            // 102/106/110/114. Example: 140000000 becomes 14.0.
            doubleArrayOf(
                readInt32(buf, 102) / 1e7, readInt32(buf, 106) / 1e7,
                readInt32(buf, 110) / 1e7, readInt32(buf, 114) / 1e7
            )
        } catch (_: Exception) { null }
    }

    // int32 little-endian
    private fun readInt32(b: ByteArray, o: Int): Int =
        (b[o].toInt() and 0xFF) or (b[o + 1].toInt() and 0xFF shl 8) or
            (b[o + 2].toInt() and 0xFF shl 16) or (b[o + 3].toInt() and 0xFF shl 24)

    /**
     * URI źródła mapy dla aktualnej decyzji trybu. Z pobranymi regionami mapa
     * idzie za kamerą — wybierany jest region z największym udziałem w kadrze
     * (bbox z nagłówka pliku). Histereza: źródło lokalne zostaje od 50% pokrycia
     * kadru, a przejście na lokalne wymaga 95% ([currentlyLocal]).
     */
    fun mapSourceUri(viewport: LatLngBounds? = null, currentlyLocal: Boolean = true): String {
        val mode = Prefs.mapSource(ctx)
        val region = if (viewport != null) {
            pobraneRegiony().maxByOrNull { viewport.pokrycie(it.bbox) }
        } else null
        // If no downloaded region is picked, the active region's file is used even if it does not
        // exist.
        val local = "pmtiles://file://" + (region?.plik ?: pmtilesFile()).absolutePath
        if (mode == "offline") return local
        // Without a token the tile endpoint can't be queried, so even "online" mode returns the
        // local file.
        val token = Prefs.token(ctx) ?: return local
        // Without a validated network the online URI would only show blank tiles, so every mode,
        // "online" included, falls back to local.
        if (!hasValidatedNetwork()) return local
        val online = "pmtiles://" + Prefs.serverUrl(ctx) + "api/tile.php?f=poland.pmtiles&token=" + token
        if (mode == "online") return online
        // Auto mode without a viewport can't measure coverage, so it stays local.
        if (viewport == null) return local
        // Without any known bbox the local file can't be checked against the viewport, so auto
        // mode falls back to online.
        val bbox = region?.bbox ?: pmtilesBounds() ?: return online
        val cov = viewport.pokrycie(bbox)
        // Hysteresis. Example: coverage 0.7 keeps a local map local but does not switch an online
        // map to local. That stops the source flapping when the camera hovers near a region edge.
        val staysLocal = if (currentlyLocal) cov >= 0.5 else cov >= 0.95
        return if (staysLocal) local else online
    }

    /**
     * Id pobranego regionu najlepiej pokrywającego kadr; null bez kadru
     * albo bez pobranych regionów.
     */
    fun regionZrodlaDlaKadru(vp: LatLngBounds?): String? {
        vp ?: return null
        return pobraneRegiony().maxByOrNull { vp.pokrycie(it.bbox) }?.id
    }

    private fun LatLngBounds.pokrycie(b: DoubleArray): Double = pokrycie(
        longitudeWest, latitudeSouth, longitudeEast, latitudeNorth, b
    )

    /** Sieć z internetem i potwierdzoną łącznością. */
    private fun hasValidatedNetwork(): Boolean = try {
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val caps = cm.getNetworkCapabilities(cm.activeNetwork)
        caps != null &&
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    } catch (_: Exception) { false }

    fun allPresent(): Boolean = pmtilesFile().let { it.exists() && it.length() > 0 }

    fun clearData() {
        pmtilesFile().delete()
    }

    // ---- Pobrane regiony: spis + bbox z nagłówka pliku (pierwsze 127 bajtów).

    /** Pobrany region: id, plik mapy i obrys z nagłówka PMTiles. */
    data class PobranyRegion(val id: String, val plik: File, val bbox: DoubleArray)

    private var spisCache: List<PobranyRegion>? = null
    private var spisZnacznik = 0L

    fun pobraneRegiony(): List<PobranyRegion> {
        // Spis cache'owany — kształtuje go TYLKO zawartość katalogu; pobranie lub
        // usunięcie regionu zmienia lastModified katalogu i wymusza przebudowę.
        val dirMtime = getDir().lastModified()
        // The cache is valid only while the directory mtime is unchanged. Changing a file's
        // contents in place does not necessarily bump it.
        spisCache?.let { if (dirMtime == spisZnacznik) return it }
        val lista = ArrayList<PobranyRegion>()
        val entries = getDir().listFiles() ?: emptyArray<File>()
        for (f in entries) {
            val nazwa = f.name
            // The Poland preview and empty or half-created files are not regions. Files without a
            // readable header are skipped below.
            if (!nazwa.endsWith(".pmtiles") || nazwa == POLAND_LITE || f.length() <= 0) continue
            val bbox = pmtilesBounds(f) ?: continue
            lista.add(PobranyRegion(nazwa.removeSuffix(".pmtiles"), f, bbox))
        }
        spisCache = lista
        spisZnacznik = dirMtime
        return lista
    }

    /** Zajęte miejsce magazynu w bajtach — mapy, kafle tras i pliki miejscowości. */
    fun zajeteBajty(): Long = getDir().listFiles().orEmpty().filter {
        it.name.endsWith(".pmtiles") || it.name.endsWith(".rd5") ||
            it.name.startsWith("places-") && it.name.endsWith(".json")
    }.sumOf { it.length() }

    /** Region najbardziej pokrywający kadr, o ile pokrywa co najmniej [minPokrycie]; inaczej null. */
    fun regionDlaKadru(vp: LatLngBounds, minPokrycie: Double = 0.5): PobranyRegion? {
        val najlepszy = pobraneRegiony().maxByOrNull { vp.pokrycie(it.bbox) }
        return if (najlepszy != null && vp.pokrycie(najlepszy.bbox) >= minPokrycie) najlepszy
            else null
    }

    fun usunRegion(id: String): Boolean {
        val ok = file("$id.pmtiles").delete()
        file("places-$id.json").delete()
        // Deleting a file should change the directory mtime anyway. Clearing the cache here forces
        // a rebuild even when the mtime resolution hides the change.
        spisCache = null
        return ok
    }

    /** Pełne zerowanie danych: katalogi routes/ratings/crash/miejsca, mapy, kafle tras, pliki .part i miejscowości, a także diagnostyka. */
    fun clearAll() {
        val entries = getDir().listFiles()
        if (entries != null) {
            for (f in entries) {
                val n = f.name
                // Only these named subdirectories are deleted recursively. Other directories stay.
                if (f.isDirectory && (n == "routes" || n == "ratings" || n == "crash" || n == "miejsca")) { f.deleteRecursively(); continue }
                if (n.endsWith(".pmtiles") || n.endsWith(".rd5") || n.endsWith(".part") ||
                    (n.startsWith("places-") && n.endsWith(".json"))) f.delete()
            }
        }
        // Diagnostics live in external storage, outside filesDir. getExternalFilesDir may return
        // null, in which case File resolves the path relative to the working directory.
        File(ctx.getExternalFilesDir(null), "diag").deleteRecursively()
    }

    /** Kopiuje pliki dołączone do assetów do katalogu danych. */
    fun copyBundledFiles() {
        for (name in Config.bundled) {
            ctx.assets.open(name).use { input ->
                FileOutputStream(file(name)).use { out -> input.copyTo(out) }
            }
        }
    }

    /** Klucze kafli tras (rd5) regionu, których jeszcze nie ma na telefonie. */
    fun brakujaceKafle(region: RegionInfo): List<String> = region.rd5Keys.filter { k -> !file(k).let { it.exists() && it.length() > 0 } }

    /** Kafle tras na telefonie: nazwa i rozmiar w MB, posortowane po nazwie. */
    fun kafleNaTelefonie(): List<Pair<String, Long>> =
        getDir().listFiles().orEmpty()
            .filter { it.name.endsWith(".rd5") }
            .sortedBy { it.name }
            .map { it.name to it.length() / (1024 * 1024) }

    /** Region jest kompletny, gdy ma mapę i wszystkie kafle tras. */
    fun regionKompletny(region: RegionInfo): Boolean =
        file("${region.id}.pmtiles").let { it.exists() && it.length() > 0 } &&
            brakujaceKafle(region).isEmpty()

    data class WynikPobrania(
        val mapaMB: Long, val kafli: Int, val miejscowosci: Boolean,
        val podgladPolski: Boolean
    )

    /** Pobiera region brakującymi krokami; już pobrane pliki są pomijane, więc można ponowić. */
    suspend fun downloadRegion(
        region: RegionInfo,
        zPodgladem: Boolean = true,
        onProgress: (String) -> Unit
    ): WynikPobrania = withContext(Dispatchers.IO) {
        val job = coroutineContext[Job]
        // With no Job in the context the download always counts as active.
        val active = { job?.isActive != false }
        // The plan is built from what is missing now, so a repeated call resumes where the
        // previous one stopped.
        val plan = planPobierania(region, { jestPlik(it) }, zPodgladem)
        val brakuje = ArrayList<String>()
        plan.forEachIndexed { i, krok ->
            val pre = "Krok ${i + 1}/${plan.size} · "
            try {
                downloadFile(ApiClient.downloadUrl(ctx, krok.klucz), krok.plik, krok.etykieta, { onProgress(pre + it) }, active)
            } catch (e: CancellationException) {
                throw e
            } catch (e: UnauthorizedException) {
                throw e
            } catch (e: Exception) {
                // Region bez wymaganego pliku routuje kulawo albo wcale — niech wynik tego mówi wprost.
                Log.w("Navi", "${krok.plik}: ${e.message}")
                // Optional steps (forests, preview) fail silently, logged only.
                if (krok.wymagany)
                    brakuje.add("${krok.plik} (${e.message})")
            }
        }
        // Region istnieje na dysku ale nie liczy tras — trzeba to powiedzieć, a nie udawać sukces.
        if (brakuje.isNotEmpty())
            // Thrown only after all steps have run, so whatever could be downloaded remains on
            // disk.
            throw IOException(
                "Region pobrany BEZ kafli do liczenia tras: ${brakuje.joinToString("; ")}. " +
                    "Bez nich trasa policzy się tylko z internetem."
            )
        onProgress("Gotowe")
        WynikPobrania(
            mapaMB = file("${region.id}.pmtiles").length() / (1024 * 1024),
            kafli = region.rd5Keys.count { jestPlik(it) },
            miejscowosci = jestPlik("places-${region.id}.json"),
            podgladPolski = maPolskePogladowa()
        )
    }

    private fun jestPlik(nazwa: String) = file(nazwa).let { it.exists() && it.length() > 0 }

    /**
     * Pobiera podgląd całej Polski, o ile go jeszcze nie ma; false przy błędzie pobierania.
     */
    suspend fun pobierzPolskePogladowa(onProgress: (String) -> Unit = {}): Boolean =
        withContext(Dispatchers.IO) {
            // A preview of 1024 bytes or less counts as missing and is downloaded again.
            if (maPolskePogladowa()) return@withContext true
            val job = coroutineContext[Job]
            try {
                downloadFile(
                    ApiClient.downloadUrl(ctx, POLAND_LITE), POLAND_LITE,
                    "mapa poglądowa Polski", onProgress, { job?.isActive != false }
                )
                true
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w("NaviMap", "Polska poglądowa niepobrana: ${e.message}")
                false
            }
        }

    fun usunPolskePogladowa(): Boolean = polandLiteFile().delete()

    /**
     * Wczytuje bazowy styl z [assetName] i podmienia placeholdery: __PMTILES__
     * zawsze, __PMTILES_LITE__ tylko gdy podgląd Polski jest na telefonie.
     */
    fun styleJson(assetName: String, sourceUri: String): String {
        val bazowy = ctx.assets.open(assetName).use { it.bufferedReader().readText() }
        val podmienione = bazowy.replace("__PMTILES__", sourceUri)
        if (maPolskePogladowa())
            return podmienione.replace("__PMTILES_LITE__", "pmtiles://file://${polandLiteFile().absolutePath}")
        // Bez podglądu usuń źródło przeglądowe i jego warstwy, a warstwom
        // z minzoom 9 zdejmij ten próg.
        return try {
            val root = JSONObject(podmienione)
            root.getJSONObject("sources").remove(ZRODLO_LITE)
            val layers = root.getJSONArray("layers")
            val kept = JSONArray()
            for (i in 0 until layers.length()) {
                val l = layers.getJSONObject(i)
                if (l.optString("source") == ZRODLO_LITE) continue
                if (l.optInt("minzoom", -1) == 9) l.remove("minzoom")
                kept.put(l)
            }
            root.put("layers", kept)
            root.toString()
        } catch (e: Exception) {
            Log.w("NaviMap", "styl bez mapy podglądowej: ${e.message}")
            // If the JSON can't be modified, the preview placeholder points at the main source so
            // the style still loads.
            podmienione.replace("__PMTILES_LITE__", sourceUri)
        }
    }

    /**
     * Dociąga brakujące pliki maski lasów regionu. False, gdy region ich nie ma
     * albo pobranie się nie uda.
     */
    suspend fun dociagnijMaskeLasow(region: RegionInfo): Boolean = withContext(Dispatchers.IO) {
        val klucze = listOfNotNull(region.lasyKey, region.lasyMetaKey)
        // Returns true only when there are keys and all of them are present, false when the region
        // defines none.
        if (klucze.isEmpty() || klucze.all { jestPlik(it) }) return@withContext klucze.isNotEmpty() && klucze.all { jestPlik(it) }
        for (k in klucze) {
            if (jestPlik(k)) continue
            try {
                // No [active] is passed here, so this download can't be interrupted by
                // cancellation midway.
                downloadFile(ApiClient.downloadUrl(ctx, k), k, "dane o lasach", {})
            } catch (e: Exception) {
                Log.w("Navi", "maska lasów $k: ${e.message}")
                return@withContext false
            }
        }
        klucze.all { jestPlik(it) }
    }

    /**
     * Strumieniowe pobranie do .part, potem rename. Błąd połowiczny = usunięty
     * plik, żeby następna próba nie uznała śmiecia za pobrane. [active] przerywa
     * pobieranie (throw — .part też znika).
     */
    private fun downloadFile(
        url: String, targetName: String, label: String,
        onProgress: (String) -> Unit, active: () -> Boolean = { true }
    ) {
        onProgress("Pobieram $label…")
        val req = Request.Builder().url(url).build()
        client.newCall(req).execute().use { resp ->
            if (resp.code == 401) throw UnauthorizedException()
            if (!resp.isSuccessful) throw IOException("HTTP ${resp.code} ($label)")
            val body = resp.body ?: throw IOException("Pusta odpowiedź ($label)")
            // Rozmiar z content-length, a gdy go brak — z nagłówka X-File-Size.
            val total = body.contentLength().takeIf { it > 0 }
                ?: resp.header("X-File-Size")?.toLongOrNull() ?: -1L
            // Writing to .part keeps a half-downloaded file from ever having the target name,
            // which jestPlik would accept.
            val part = File(getDir(), "$targetName.part")
            var done = 0L
            var lastPct = -1
            body.byteStream().use { input ->
                part.outputStream().use { out ->
                    val buf = ByteArray(64 * 1024)
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        // Checked after read, so cancellation takes effect at most one 64 KB chunk
                        // late.
                        if (!active()) { part.delete(); throw CancellationException("anulowane") }
                        out.write(buf, 0, n)
                        done += n
                        if (total > 0) {
                            // Example: done = 5 MB of total = 20 MB gives 25. Progress is only
                            // reported when the whole percentage changes, at most about 100 times.
                            val pct = (done * 100 / total).toInt()
                            if (pct != lastPct) {
                                lastPct = pct
                                onProgress("Pobieram $label… $pct%  (${done / (1024 * 1024)} / ${total / (1024 * 1024)} MB)")
                            }
                        }
                    }
                }
            }
            // Strumień kończący się po cichu (urwane łącze) = krótki plik, który
            // inaczej wszedłby w katalog jako kompletny. Sprawdź pełnię względem
            // znanego rozmiaru; bez niego nie ma czego weryfikować.
            if (total > 0 && done != total) {
                part.delete()
                throw IOException("Pobieranie przerwane w trakcie ($label) — spróbuj ponownie przy stabilnym łączu")
            }
            // renameTo replaces an existing target on Android's filesystem. If it fails, the .part
            // stays and is overwritten on the next attempt.
            if (!part.renameTo(file(targetName)))
                throw IOException("Nie udało się zapisać $targetName")
        }
    }

    companion object {
        /** Udział prostokąta kadru (W,S,E,N) pokryty obrysem regionu [bbox] (0..1); kadr bez powierzchni daje 1. */
        fun pokrycie(w: Double, s: Double, e: Double, n: Double, bbox: DoubleArray): Double {
            val vw = e - w
            val vh = n - s
            // A viewport with no area, or one that crosses the antimeridian (e < w), counts as
            // fully covered, so the local source wins.
            if (vw <= 0 || vh <= 0) return 1.0
            // Intersection of the viewport with the region bbox (indices W,S,E,N). Example:
            // viewport 0..2 × 0..2 and bbox 1..3 × 1..3 give ow = 1 and oh = 1, so the coverage is
            // 1/4 = 0.25.
            val ow = min(e, bbox[2]) - max(w, bbox[0])
            val oh = min(n, bbox[3]) - max(s, bbox[1])
            if (ow <= 0 || oh <= 0) return 0.0
            return (ow * oh) / (vw * vh)
        }

        /**
         * Kroki pobierania regionu: mapa, kafle tras, miejscowości, maska lasów
         * i (gdy [zPodgladem]) podgląd Polski — z pominięciem tych, które [jest].
         */
        fun planPobierania(
            region: RegionInfo,
            jest: (String) -> Boolean,
            zPodgladem: Boolean = true
        ): List<KrokPobrania> {
            val plan = ArrayList<KrokPobrania>()
            val mapa = "${region.id}.pmtiles"
            // The map and route tiles are required by default, since without them the region
            // doesn't route offline.
            if (!jest(mapa)) plan.add(KrokPobrania(region.pmtilesKey, mapa, "mapę terenu"))
            // A 1-based counter for the label counts all keys, including those skipped, so the
            // numbers match the region's full list.
            var n = 0
            region.rd5Keys.forEach { k ->
                n++
                if (!jest(k)) plan.add(KrokPobrania(k, k, "trasy bez internetu ($n/${region.rd5Keys.size})"))
            }
            region.placesKey?.let { k ->
                val plik = "places-${region.id}.json"
                if (!jest(plik)) plan.add(KrokPobrania(k, plik, "nazwy miejscowości"))
            }
            // Maska lasów i podgląd Polski nie są wymagane do liczenia tras.
            region.lasyKey?.let { if (!jest(it)) plan.add(KrokPobrania(it, it, "dane o lasach państwowych", false)) }
            region.lasyMetaKey?.let { if (!jest(it)) plan.add(KrokPobrania(it, it, "opis źródła danych", false)) }
            if (zPodgladem && !jest(POLAND_LITE)) plan.add(KrokPobrania(POLAND_LITE, POLAND_LITE, "podgląd całej Polski", false))
            return plan
        }

        data class KrokPobrania(
            val klucz: String,
            val plik: String,
            val etykieta: String,
            val wymagany: Boolean = true
        )

        /** Plik podglądu całej Polski. */
        const val POLAND_LITE = "poland-lite.pmtiles"

        /** Źródło warstwy przeglądowej w stylu — używane tylko, gdy [POLAND_LITE] jest na telefonie. */
        private const val ZRODLO_LITE = "przeglad-kafle"
    }
}
