/*
 * Loads GPX tracks shared to or opened by the app, or the last loaded track, and draws them as the
 * "track" line. Opening a new track asks whether to route along roads or follow the track closely,
 * and remembers that choice per file path. It then samples the track into a start, waypoints and
 * destination and starts route computation, showing a ticker until routing ends.
 */
package pl.peltanor.navi

import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import pl.peltanor.navi.domain.GeoPoint

/** Ślad GPX z intencji (otwórz / udostępnij) albo ostatni wczytany. */
internal fun MainActivity.wireSlad() {
    // ACTION_VIEW carries the file as data, while ACTION_SEND carries it as a stream extra.
    val uri: Uri? = when (intent?.action) {
        Intent.ACTION_VIEW -> intent.data
        Intent.ACTION_SEND -> @Suppress("DEPRECATION") intent.getParcelableExtra(Intent.EXTRA_STREAM)
        else -> null
    }
    // A file is accepted if either its URI ends in .gpx (ignoring case) or its MIME type mentions
    // gpx.
    if (uri != null && (uri.toString().endsWith(".gpx", true) || intent.type?.contains("gpx") == true)) {
        // Keeps only the final name part and ensures one .gpx suffix: "dir/trip.gpx" gives
        // "trip.gpx", and "12345" gives "12345.gpx". A file with the same name is overwritten.
        val nazwa = (uri.lastPathSegment ?: "slad").substringAfterLast('/').removeSuffix(".gpx") + ".gpx"
        val plik = File(File(filesDir, "gpx").apply { mkdirs() }, nazwa)
        // Any error while copying becomes a status message instead of a crash.
        runCatching { contentResolver.openInputStream(uri)?.use { we -> plik.outputStream().use { we.copyTo(it) } } }
            .onSuccess { otworzSlad(plik) }.onFailure { showTrackStatus("Nie udało się otworzyć pliku: ${it.message}") }
    } else rysujOstatniSlad()
}

/** Rysuje ostatni wczytany ślad, bez liczenia trasy. */
internal fun MainActivity.rysujOstatniSlad() {
    // A remembered path whose file is gone is silently ignored.
    Prefs.lastTrack(this)?.let { File(it) }?.takeIf { it.exists() }?.let { wczytajSlad(it, false) }
}

/** Wczytuje plik GPX jako ślad do prowadzenia (z intencji albo z listy przejazdów w „Moje trasy”). */
internal fun MainActivity.otworzSlad(plik: File) {
    // The path is remembered first, so the track is redrawn on the next start even if routing is
    // abandoned.
    Prefs.saveLastTrack(this, plik.path)
    wczytajSlad(plik, true)
}

/** Rysuje ślad; przy nowym pyta (o ile nie zapamiętano), jak go prowadzić, i liczy trasę. */
private fun MainActivity.wczytajSlad(plik: File, licz: Boolean) {
    // Reads a numeric attribute in single or double quotes, returning null when it is absent or
    // not a number.
    fun atr(tag: String, n: String) = Regex("\\b$n=[\"']([-0-9.]+)").find(tag)?.groupValues?.get(1)?.toDoubleOrNull()
    // Only trkpt and rtept opening tags are read, and tags lacking a valid lat or lon are skipped.
    val pkt = Regex("<(?:trkpt|rtept)\\b[^>]*>").findAll(plik.readText()).mapNotNull { m ->
        val lat = atr(m.value, "lat"); val lon = atr(m.value, "lon")
        if (lat != null && lon != null) GeoPoint(lat, lon) else null
    }.toList()
    if (pkt.size < 2) { showTrackStatus("Ślad bez punktów: ${plik.name}"); return }
    // The line takes [lon, lat] pairs.
    ustawLinie("track", kolekcja(listOf(linia(pkt.map { doubleArrayOf(it.lon, it.lat) }, "#d81b8c"))))
    if (!licz) return
    val wybor = Prefs.trackChoice(this, plik.path)
    // A remembered choice skips the dialog and routes at once.
    if (wybor != null) { prowadzSladem(pkt, wybor, plik.nameWithoutExtension); return }
    AlertDialog.Builder(this).setTitle("Ślad ${plik.name}")
        .setItems(arrayOf("Trasa po drogach", "Dokładnie po śladzie")) { _, i ->
            val w = if (i == 0) "drogi" else "slad"
            Prefs.setTrackChoice(this, plik.path, w)
            prowadzSladem(pkt, w, plik.nameWithoutExtension)
        }
        .show()
}

/** Trasa przez próbki śladu: 20 punktów „dokładnie”, 6 „po drogach”. */
private fun MainActivity.prowadzSladem(pkt: List<GeoPoint>, wybor: String, nazwa: String) {
    val n = minOf(if (wybor == "slad") 20 else 6, pkt.size)
    // Even sampling that keeps the first and last points; 1 000 points with n = 6 give indices 0,
    // 199, 399, 599, 799, 999. The track has at least two points here, so n − 1 is at least 1.
    val probki = List(n) { pkt[it * (pkt.size - 1) / (n - 1)] }
    startPoint = probki.first(); destPoint = probki.last(); destName = nazwa
    waypoints.clear(); waypoints.addAll(probki.subList(1, n - 1))
    b.panel.visibility = View.VISIBLE
    computeRoute()
    lifecycleScope.launch {
        val ticker = launch { pinTrackTicker(SystemClock.elapsedRealtime()) }
        // Waits for routing to end by polling every 300 ms, then stops the ticker and hides the
        // status line.
        while (routing) delay(300)
        ticker.cancel()
        b.status.visibility = View.GONE
    }
}
