/*
 * Estimates how much a [lon, lat] polyline doubles back on itself, using a grid of cells about 30
 * m tall. spurs pairs a cell's first visit with revisits at least 500 m further along the line. It
 * takes the widest non-overlapping pairs that retraceRatio confirms as retraced, and reports half
 * of each stretch as a spur length.
 */
package pl.peltanor.navi.routing

import kotlin.math.cos
import kotlin.math.sqrt

object LoopQuality {
    data class Spurs(val longestM: Double, val totalM: Double)

    fun spurs(line: List<DoubleArray>, skipFromStartM: Double = 0.0): Spurs {
        if (line.size < 4) return Spurs(0.0, 0.0)
        val cum = DoubleArray(line.size)
        /**
         * cum[i] is metres along the line to point i, and distM takes latitude first.
         */
        for (i in 1 until line.size) cum[i] = cum[i - 1] + distM(line[i - 1][1], line[i - 1][0], line[i][1], line[i][0])
        // A cell revisited after a long detour marks a candidate out-and-back spur.
        val seen = HashMap<Long, Int>()
        val pairs = ArrayList<IntArray>()
        for (i in line.indices) {
            if (cum[i] < skipFromStartM) continue
            val cell = cellOf(line[i])
            val prev = seen[cell]
            if (prev == null) seen[cell] = i
            else if (cum[i] - cum[prev] >= 500.0) pairs.add(intArrayOf(prev, i))
        }
        if (pairs.isEmpty()) return Spurs(0.0, 0.0)
        /**
         * Widest index spans are tried first, and a later pair touching or overlapping a picked
         * one is skipped.
         */
        pairs.sortByDescending { it[1] - it[0] }
        var longest = 0.0; var total = 0.0
        val picked = ArrayList<IntArray>()
        for (p in pairs) {
            if (picked.any { p[0] <= it[1] && p[1] >= it[0] }) continue
            if (retraceRatio(line.subList(p[0], p[1] + 1)) < RETRACE_LIMIT) continue
            // Out and back, so 1200 m between visits gives a 600 m spur.
            val spur = (cum[p[1]] - cum[p[0]]) / 2.0
            if (spur < MIN_SPUR_M) continue
            picked.add(p); total += spur; if (spur > longest) longest = spur
        }
        return Spurs(longest, total)
    }

    fun retraceRatio(line: List<DoubleArray>): Double {
        if (line.size < 2) return 0.0
        val seen = HashSet<Long>()
        var lengthM = 0.0
        for (i in line.indices) {
            seen.add(cellOf(line[i]))
            if (i > 0) lengthM += distM(line[i - 1][1], line[i - 1][0], line[i][1], line[i][0])
        }
        if (lengthM <= 0.0) return 0.0
        // A path that never repeats cells spans about length/30 cells, giving near 0. A 1000 m
        // stretch through 20 distinct cells gives 1 - 600/1000 = 0.4.
        return (1.0 - seen.size * 30.0 / lengthM).coerceIn(0.0, 1.0)
    }

    private fun cellOf(p: DoubleArray): Long = Math.round(p[0] / CELL_LON) * 10_000_000L + Math.round(p[1] / CELL_LAT)
    private fun distM(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val dy = (lat2 - lat1) * 111320.0
        val dx = (lon2 - lon1) * 111320.0 * cos(Math.toRadians((lat1 + lat2) / 2))
        return sqrt(dx * dx + dy * dy)
    }

    private const val CELL_LAT = 0.00027
    private const val CELL_LON = 0.00045
    private const val MIN_SPUR_M = 250.0
    private const val RETRACE_LIMIT = 0.35
}
