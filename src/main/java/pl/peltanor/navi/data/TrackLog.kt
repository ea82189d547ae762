/*
 * Appends position samples to a CSV file under the app's files directory and reads them back as a
 * Ride of parallel lists. fix opens the appending writer on demand and filters each sample against
 * the last one written. close resets that state, and clear also deletes the file. open, fix,
 * close, read and clear all lock the same object.
 */
package pl.peltanor.navi.data

import android.content.Context
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import kotlin.math.cos

/** Nagrywa faktycznie przejechaną trasę do pliku CSV: `lon,lat,timeMs,eleM` (bez nagłówka). */
object TrackLog {

    private const val MIN_MOVE_M = 5.0
    private const val MAX_GAP_MS = 30_000L

    private var out: BufferedWriter? = null
    private var lastLon = Double.NaN
    private var lastLat = Double.NaN
    private var lastMs = 0L

    private fun dir(ctx: Context): File = File(ctx.filesDir, "tracks").apply { mkdirs() }
    fun file(ctx: Context): File = File(dir(ctx), ".biezacy.csv")

    @Synchronized
    fun open(ctx: Context) {
        if (out != null) return
        runCatching { out = BufferedWriter(FileWriter(file(ctx), true)) }
    }

    /** Zapisuje próbkę, jeśli się ruszyliśmy (>= ~5 m) lub minęło 30 s. Opcjonalna wysokość. */
    @Synchronized
    fun fix(ctx: Context, lat: Double, lon: Double, timeMs: Long, eleM: Double? = null) {
        if (out == null) open(ctx)
        val w = out ?: return
        // A sample is skipped only when it is both closer than 5 m and less than 30 s after the
        // last written one. NaN means nothing has been written since close, so the next sample is
        // never skipped.
        if (!lastLon.isNaN() && distM(lastLat, lastLon, lat, lon) < MIN_MOVE_M
            && timeMs - lastMs < MAX_GAP_MS
        ) return
        runCatching {
            w.write("$lon,$lat,$timeMs,${eleM ?: ""}\n")
            w.flush()
            // The last sample moves forward only after write and flush succeed, so a failed write
            // keeps the filter comparing against the previous sample.
            lastLon = lon; lastLat = lat; lastMs = timeMs
        }
    }

    @Synchronized
    fun close() {
        runCatching { out?.close() }
        out = null; lastLon = Double.NaN; lastLat = Double.NaN; lastMs = 0L
    }

    @Synchronized
    fun read(ctx: Context): Ride {
        val f = file(ctx)
        if (!f.exists()) return Ride(emptyList(), emptyList(), emptyList())
        val geo = ArrayList<DoubleArray>()
        val times = ArrayList<Long>()
        val eles = ArrayList<Double>()
        runCatching {
            f.forEachLine { line ->
                val p = line.split(',')
                if (p.size >= 2) {
                    val lon = p[0].toDoubleOrNull(); val lat = p[1].toDoubleOrNull()
                    if (lon != null && lat != null) {
                        geo.add(doubleArrayOf(lon, lat))
                        // Missing or unparsable columns become 0 for time and NaN for elevation,
                        // which keeps all three lists the same length as points.
                        times.add(if (p.size >= 3) p[2].toLongOrNull() ?: 0L else 0L)
                        eles.add(if (p.size >= 4) p[3].toDoubleOrNull() ?: Double.NaN else Double.NaN)
                    }
                }
            }
        }
        return Ride(geo, times, eles)
    }

    @Synchronized
    fun clear(ctx: Context) {
        close()
        runCatching { file(ctx).delete() }
    }

    data class Ride(val points: List<DoubleArray>, val times: List<Long>, val eles: List<Double>) {
        val size get() = points.size
    }

    private fun distM(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val dy = (lat2 - lat1) * 111320.0
        // Uses 111320 m per degree and scales longitude by the cosine of the mean latitude. For
        // example, 0.0001° of longitude at 60° is about 5.6 m.
        val dx = (lon2 - lon1) * 111320.0 * cos(Math.toRadians((lat1 + lat2) / 2))
        return Math.sqrt(dx * dx + dy * dy)
    }
}
