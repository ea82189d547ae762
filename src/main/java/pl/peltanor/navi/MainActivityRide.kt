/*
 * Records a ride while the ride recording setting is on, feeding each GPS fix to the track log and
 * to ride metrics, and teaching per-surface speed samples from consecutive fixes. On stop, the log
 * is read, written out as a GPX file with a stats JSON beside it, and folded into the driver
 * profile. A summary dialog is then shown, from which the ride can be saved as a route, shared or
 * deleted. zacznijNagrywanie must run before fixes arrive, and zakonczNagrywanie only acts once
 * per recording.
 */
package pl.peltanor.navi

import android.content.Intent
import android.location.Location
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.roundToInt
import pl.peltanor.navi.data.DriverProfile
import pl.peltanor.navi.data.RideMetrics
import pl.peltanor.navi.data.RideStats
import pl.peltanor.navi.data.RouteStore
import pl.peltanor.navi.data.TrackLog
import pl.peltanor.navi.databinding.DialogRideSummaryBinding
import pl.peltanor.navi.domain.RouteSegment
import pl.peltanor.navi.routing.SurfaceText

// Nagrywanie przejazdu (Prefs.rideRec) i jego podsumowanie po „Stop”.

/** Czy nagrywamy i poprzedni fix (do uczonych prędkości). */
private var nagrywa = false
/**
 * Holds the previous fix so the distance and time to the current one can be measured; it is null
 * until the first fix of a recording.
 */
private var poprzedni: Location? = null

internal fun MainActivity.zacznijNagrywanie() {
    // The setting is read only at ride start, so changing it mid-ride has no effect until the next
    // ride.
    nagrywa = Prefs.rideRec(this)
    poprzedni = null
    if (!nagrywa) return
    // Any leftover log from an earlier unfinished recording is cleared before a new one is opened.
    TrackLog.clear(this)
    TrackLog.open(this)
}

/** Fix do śladu i statystyk; nawierzchnia z odcinka trasy pod fixem (null = nieznana). */
internal fun MainActivity.nagrajFix(loc: Location, seg: RouteSegment?) {
    if (!nagrywa) return
    // A missing altitude is passed as null rather than 0, so it does not skew climb statistics.
    val alt = loc.takeIf { it.hasAltitude() }?.altitude
    TrackLog.fix(this, loc.latitude, loc.longitude, loc.time, alt)
    val klasa = seg?.let { SurfaceText.speedKey(it.tags) }
    // statystyki od pierwszego fixu; dom = miejsce, gdzie zaczyna się nagrany przejazd (jak w pętli ze startu)
    if (poprzedni == null) RideMetrics.start(doubleArrayOf(loc.latitude, loc.longitude))
    // An unknown surface class counts as paved; only a known class other than "asfalt" marks the
    // current stretch as unpaved.
    RideMetrics.unpavedNow = klasa != null && klasa != "asfalt"
    RideMetrics.onFix(loc.latitude, loc.longitude, loc.time, loc.takeIf { it.hasSpeed() }?.speed?.toDouble(),
        loc.takeIf { it.hasBearing() }?.bearing?.toDouble(), alt, loc.takeIf { it.hasAccuracy() }?.accuracy?.toDouble())
    val p = poprzedni
    poprzedni = loc
    // On the first fix p is null and the function returns here, after storing the fix as the next
    // predecessor.
    val dt = (loc.time - (p ?: return).time) / 1000.0
    // A sample is learned only for a gap of 0.5–10 s while moving at 1 m/s or more; two fixes 1 s
    // apart and 15 m apart on gravel add the sample (gravel, 15.0, 1.0).
    if (klasa != null && dt in 0.5..10.0 && loc.speed >= 1f) Prefs.addRideSample(this, klasa, p.distanceTo(loc).toDouble(), dt)
}

/** Koniec nagrania: GPX + statystyki obok, profil motocyklisty, podsumowanie. */
internal fun MainActivity.zakonczNagrywanie() {
    if (!nagrywa) return
    nagrywa = false
    // The log is read and cleared immediately, so a ride that proves too short below is discarded,
    // not kept.
    val ride = TrackLog.read(this)
    TrackLog.clear(this)
    val teraz = System.currentTimeMillis()
    // nazwa od chwili startu przejazdu: dwa przejazdy kończone w tej samej sekundzie się nie nadpiszą
    val nazwa = "Przejazd " + SimpleDateFormat("yyyy-MM-dd HH.mm.ss", Locale.US).format(Date(ride.times.firstOrNull() ?: teraz))
    val gpx = File(File(filesDir, "tracks").apply { mkdirs() }, "$nazwa.gpx")
    // The stats are taken before RideMetrics is cleared; a null result means the ride was too
    // short to summarise.
    val stats = RideMetrics.result(gpx.name, teraz)
    RideMetrics.clear()
    if (stats == null || ride.size < 2) { Toast.makeText(this, "Za krótki przejazd — nie zapisano", Toast.LENGTH_SHORT).show(); return }
    gpx.writeText(gpxTekst(nazwa, ride))
    RideStats.fileFor(gpx).writeText(stats.toJson())
    // DriverProfile.add returns the keys of records this ride beat, which the summary lists.
    pokazPodsumowanie(gpx, stats, DriverProfile(filesDir).add(stats), ride)
}

/**
 * Builds GPX 1.1 text: stored points are [lon, lat] and are written as lat/lon attributes, NaN
 * elevations are left out, and times are formatted in UTC.
 */
private fun gpxTekst(nazwa: String, r: TrackLog.Ride): String {
    val czas = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
    val pkt = r.points.indices.joinToString("\n") { i ->
        val ele = r.eles[i].takeIf { !it.isNaN() }?.let { "<ele>$it</ele>" } ?: ""
        """<trkpt lat="${r.points[i][1]}" lon="${r.points[i][0]}">$ele<time>${czas.format(Date(r.times[i]))}</time></trkpt>"""
    }
    return """<?xml version="1.0" encoding="UTF-8"?>
<gpx version="1.1" creator="ADVTRIP" xmlns="http://www.topografix.com/GPX/1/1"><trk><name>$nazwa</name><trkseg>
$pkt
</trkseg></trk></gpx>
"""
}

private fun MainActivity.pokazPodsumowanie(gpx: File, s: RideStats, pobite: List<String>, ride: TrackLog.Ride) {
    val v = DialogRideSummaryBinding.inflate(layoutInflater)
    val d = AlertDialog.Builder(this, R.style.Theme_Navi_Dialog).setView(v.root).create()
    val rekordy = pobite.mapNotNull { DriverProfile.defOf(it) }.map { "🏆 Nowy rekord: ${it.label}" }
    for (t in wierszeStatystyk(s) + rekordy) v.rideStats.addView(TextView(this).apply {
        text = t
        setTextColor(getColor(R.color.navi_text))
        setPadding(0, dp(3), 0, dp(3))
    })
    v.rideName.setText(gpx.nameWithoutExtension)
    v.rideSavedInfo.text = "Ślad zapisany: ${gpx.name}"
    v.btnSaveRoute.setOnClickListener {
        // do 20 próbek śladu jako punkty trasy [lat, lon]
        val n = minOf(20, ride.size)
        // Picks n evenly spaced track points, always including the first and last; with 101 points
        // and n = 20 the indices are 0, 5, 10 … 100. The ride has at least two points here, so n −
        // 1 is never zero.
        val pts = List(n) { ride.points[it * (ride.size - 1) / (n - 1)].let { p -> doubleArrayOf(p[1], p[0]) } }
        // The saved route takes the current bias slider value, not a value recorded with the ride.
        RouteStore(filesDir).save(v.rideName.text.toString().ifBlank { gpx.nameWithoutExtension }, pts, b.bias.progress)
        v.rideSavedInfo.text = "Zapisano w „Moje trasy”"
    }
    v.btnTrackGpx.setOnClickListener {
        // The authority string must match the FileProvider declared by the app, or getUriForFile
        // throws.
        val uri = FileProvider.getUriForFile(this, "pl.peltanor.navi.fileprovider", gpx)
        val send = Intent(Intent.ACTION_SEND).setType("application/gpx+xml").putExtra(Intent.EXTRA_STREAM, uri)
            .putExtra(Intent.EXTRA_SUBJECT, v.rideName.text.toString()).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivity(Intent.createChooser(send, "Udostępnij przejazd"))
    }
    v.btnDeleteRide.setOnClickListener {
        // Removes both the GPX file and its stats file beside it.
        gpx.delete(); RideStats.fileFor(gpx).delete()
        // profil od nowa z przejazdów, które zostały
        val zostaly = gpx.parentFile?.listFiles { f -> f.name.endsWith(".stats.json") }.orEmpty()
        // The profile is rebuilt from the stats files that remain; unreadable ones are skipped
        // instead of aborting the rebuild.
        DriverProfile(filesDir).rebuildFrom(zostaly.mapNotNull { runCatching { RideStats.fromJson(it.readText()) }.getOrNull() })
        Toast.makeText(this, "Przejazd usunięty", Toast.LENGTH_SHORT).show()
        d.dismiss()
    }
    v.btnDriverCard.setOnClickListener { startActivity(Intent(this, DriverCardActivity::class.java)) }
    v.btnRideDone.setOnClickListener { d.dismiss() }
    v.rideClose.setOnClickListener { d.dismiss() }
    d.show()
}

/**
 * Builds the summary rows; listOfNotNull drops each optional row whose takeIf failed or whose
 * value is NaN or null.
 */
private fun MainActivity.wierszeStatystyk(s: RideStats): List<String> {
    // The Polish locale gives a decimal comma, e.g. "30,0".
    fun f(x: Double) = String.format(Locale.forLanguageTag("pl"), "%.1f", x)
    // The average speed is distance over moving time: 45 000 m over 5 400 s gives 30,0 km/h; zero
    // moving time shows 0,0 rather than dividing by zero.
    return listOfNotNull(
        "Dystans: ${kmText(s.distanceM)}",
        "Czas jazdy: ${s.movingS / 3600} h ${s.movingS % 3600 / 60} min",
        "Średnia: ${f(if (s.movingS > 0) s.distanceM / s.movingS * 3.6 else 0.0)} km/h",
        "Prędkość maksymalna: ${f(s.maxSpeedKmh)} km/h",
        "Szuter: ${kmText(s.gravelM)} (najdłuższy ${kmText(s.longestGravelM)})".takeIf { s.gravelM > 0 },
        "Przewyższenie: ${s.ascentM.roundToInt()} m".takeIf { s.ascentM > 0 },
        s.maxAltitudeM.takeIf { !it.isNaN() }?.let { "Najwyżej: ${it.roundToInt()} m n.p.m." },
        s.acc0to50s?.let { "0–50 km/h: ${f(it)} s" },
        s.acc50to100s?.let { "50–100 km/h: ${f(it)} s" },
        "Najmocniejsze hamowanie: ${f(s.hardestBrakeMs2)} m/s²".takeIf { s.hardestBrakeMs2 > 0 },
        "Wychył: ${s.maxLeanLeftDeg.roundToInt()}° w lewo, ${s.maxLeanRightDeg.roundToInt()}° w prawo"
            .takeIf { s.maxLeanLeftDeg + s.maxLeanRightDeg > 0 },
        "Zakręty: ${s.corners}".takeIf { s.corners > 0 },
        s.tightestCornerM.takeIf { !it.isNaN() }?.let { "Najciaśniejszy zakręt: ${it.roundToInt()} m" },
        "Najdalej od domu: ${kmText(s.farthestFromHomeM)}".takeIf { s.farthestFromHomeM > 0 },
    )
}
