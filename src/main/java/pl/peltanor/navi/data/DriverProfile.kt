package pl.peltanor.navi.data

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Rider profile: lifetime totals (distance, gravel, moving time, ascent,
 * number of rides, riding days) and per-category records across all rides,
 * kept in a single small JSON file.
 */
class DriverProfile(private val filesDir: File) {

    data class Totals(
        val distanceM: Double = 0.0,
        val gravelM: Double = 0.0,
        val movingS: Long = 0L,
        val ascentM: Double = 0.0,
        val rides: Int = 0,
        /** "yyyy-MM-dd" of every day with at least one ride. */
        val days: Set<String> = emptySet(),
    )

    data class Record(val value: Double, val ride: String, val atMs: Long)

    data class Snapshot(val totals: Totals, val records: Map<String, Record>)

    /** Definition of one record for the UI: label, unit, and which way is "better". */
    data class Def(val key: String, val label: String, val higherIsBetter: Boolean, val unit: String)

    private val file: File
        get() = File(filesDir, "profil.json")

    /**
     * A missing file, bad JSON or any read error all fall back to EMPTY, so a corrupt file looks
     * like a fresh profile.
     */
    fun load(): Snapshot = runCatching { parse(file.readText()) }.getOrDefault(EMPTY)

    // Write failures are swallowed; the profile is best-effort.
    private fun save(s: Snapshot) {
        runCatching { file.writeText(serialize(s)) }
    }

    /**
     * Adds one ride. Returns the KEYS (see [DEFS]) that were *newly
     * beaten* by this ride — not "set for the first time".
     */
    fun add(s: RideStats): List<String> {
        // This is a read-modify-write on the file with no locking, so two add calls running at
        // once can lose one ride.
        val snap = load()
        val broken = mutableListOf<String>()
        val recs = snap.records.toMutableMap()
        for (d in DEFS) {
            // A null from valueOf means this ride has no usable value for the key, so the stored
            // record is left untouched.
            val v = valueOf(s, d.key) ?: continue
            val prev = recs[d.key]
            if (prev == null || better(v, prev.value, d.higherIsBetter)) {
                recs[d.key] = Record(v, s.ride, s.atMs)
                // The first value ever seen for a key is stored but not reported, so a first ride
                // returns an empty list.
                if (prev != null) broken += d.key  // only a beaten RECORD counts, not the first result at all
            }
        }
        // Totals are always bumped, even when no record changed, and rides grows by exactly one
        // per call.
        save(Snapshot(plus(snap.totals, s), recs))
        return broken
    }

    /** Recalculates totals + records from all given rides. */
    fun rebuildFrom(all: List<RideStats>) {
        var t = Totals()
        val recs = mutableMapOf<String, Record>()
        // Rides are replayed oldest first so that, on a tie, the earlier ride keeps the record:
        // better() is strict and never replaces an equal value.
        for (s in all.sortedBy { it.atMs }) {
            t = plus(t, s)
            for (d in DEFS) {
                val v = valueOf(s, d.key) ?: continue
                val prev = recs[d.key]
                if (prev == null || better(v, prev.value, d.higherIsBetter)) {
                    recs[d.key] = Record(v, s.ride, s.atMs)
                }
            }
        }
        save(Snapshot(t, recs))
    }

    /** Clears only the RECORDS; totals stay as is. */
    fun resetRecords() = save(Snapshot(load().totals, emptyMap()))

    /** Complete reset — records AND totals. */
    fun resetAll() = save(EMPTY)

    /**
     * Longest streak of consecutive calendar days with a ride.
     *
     * @param days "yyyy-MM-dd" days; defaults to the persisted ones from [load].
     */
    fun longestStreakDays(days: Set<String> = load().totals.days): Int {
        if (days.isEmpty()) return 0
        val fmt = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).apply {
            timeZone = java.util.TimeZone.getDefault()
        }
        // Unparseable day strings are dropped instead of failing the whole streak. Sorting is
        // required because the loop only compares neighbours.
        val ms = days.mapNotNull { runCatching { fmt.parse(it)!!.time }.getOrNull() }.sorted()
        var best = 1
        var run = 1
        for (i in 1 until ms.size) {
            // Next calendar day ⇒ about 24 h later — robust against DST
            // (a 23/25 h day) thanks to rounding.
            val dayGap = Math.round((ms[i] - ms[i - 1]) / 86_400_000.0)
            when {
                dayGap == 1L -> { run++; best = maxOf(best, run) }
                dayGap > 1L -> run = 1
                // dayGap == 0 (duplicate) ignore
            }
        }
        return best
    }

    /**
     * days is a set, so two rides on the same day still count as one riding day.
     */
    private fun plus(t: Totals, s: RideStats) = Totals(
        distanceM = t.distanceM + s.distanceM,
        gravelM = t.gravelM + s.gravelM,
        movingS = t.movingS + s.movingS,
        ascentM = t.ascentM + s.ascentM,
        rides = t.rides + 1,
        days = t.days + dayOf(s.atMs),
    )

    /**
     * A new formatter is built on each call because SimpleDateFormat is not thread-safe. The
     * default time zone decides which calendar day a ride falls on.
     */
    private fun dayOf(ms: Long): String =
        java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US)
            .apply { timeZone = java.util.TimeZone.getDefault() }
            .format(java.util.Date(ms))

    private fun better(v: Double, old: Double, higherIsBetter: Boolean) =
        if (higherIsBetter) v > old else v < old

    private fun valueOf(s: RideStats, key: String): Double? = when (key) {
        REC_SPEED -> s.maxSpeedKmh.takeIf { it > 0 }
        REC_LEAN_L -> s.maxLeanLeftDeg.takeIf { it > 0 }
        REC_LEAN_R -> s.maxLeanRightDeg.takeIf { it > 0 }
        // Acceleration times are taken as given, with no positive check, and a lower value wins
        // according to DEFS.
        REC_ACC_0_50 -> s.acc0to50s
        REC_ACC_50_100 -> s.acc50to100s
        REC_BRAKE -> s.hardestBrakeMs2.takeIf { it > 0 }
        REC_DISTANCE -> s.distanceM.takeIf { it > 0 }
        // movingS is not nullable, so zero seconds is the only case filtered out here.
        REC_MOVING -> s.movingS.toDouble().takeIf { it > 0 }
        REC_GRAVEL -> s.longestGravelM.takeIf { it > 0 }
        REC_ASCENT -> s.ascentM.takeIf { it > 0 }
        // Altitude is the only metric allowed to be zero or negative. Only NaN is rejected, since
        // a ride below sea level is still a valid reading.
        REC_ALTITUDE -> s.maxAltitudeM.takeIf { !it.isNaN() }
        REC_FAR_HOME -> s.farthestFromHomeM.takeIf { it > 0 }
        REC_CORNER -> s.tightestCornerM.takeIf { !it.isNaN() && it > 0 }
        else -> null
    }

    private fun parse(text: String): Snapshot {
        val o = JSONObject(text)
        val t = o.optJSONObject("totals") ?: JSONObject()
        val days = mutableSetOf<String>()
        t.optJSONArray("days")?.let { for (i in 0 until it.length()) days += it.getString(i) }
        val totals = Totals(
            distanceM = t.optDouble("distanceM", 0.0),
            gravelM = t.optDouble("gravelM", 0.0),
            movingS = t.optLong("movingS"),
            ascentM = t.optDouble("ascentM", 0.0),
            rides = t.optInt("rides", 0),
            days = days,
        )
        val records = mutableMapOf<String, Record>()
        o.optJSONObject("records")?.let { r ->
            for (k in r.keys()) {
                // getJSONObject throws on a malformed entry. The exception escapes parse, and load
                // then discards the whole file.
                val rr = r.getJSONObject(k)
                // A record with no "value" field reads as NaN. Every comparison against NaN is
                // false, so add never replaces such an entry; only rebuildFrom, which starts from
                // empty records, drops it.
                records[k] = Record(rr.optDouble("value"), rr.optString("ride"), rr.optLong("atMs"))
            }
        }
        return Snapshot(totals, records)
    }

    private fun serialize(s: Snapshot): String {
        val o = JSONObject()
        // This writes a format version that parse does not currently read.
        o.put("v", 1)
        o.put(
            "totals",
            JSONObject().apply {
                put("distanceM", s.totals.distanceM)
                put("gravelM", s.totals.gravelM)
                put("movingS", s.totals.movingS)
                put("ascentM", s.totals.ascentM)
                put("rides", s.totals.rides)
                // Days are written sorted so the file contents are stable from one save to the
                // next.
                put("days", JSONArray(s.totals.days.sorted()))
            },
        )
        val r = JSONObject()
        for ((k, v) in s.records) {
            r.put(k, JSONObject().apply {
                put("value", v.value)
                put("ride", v.ride)
                put("atMs", v.atMs)
            })
        }
        o.put("records", r)
        return o.toString()
    }

    companion object {
        const val REC_SPEED = "speed"
        const val REC_LEAN_L = "leanL"
        const val REC_LEAN_R = "leanR"
        const val REC_ACC_0_50 = "acc0_50"
        const val REC_ACC_50_100 = "acc50_100"
        const val REC_BRAKE = "brake"
        const val REC_DISTANCE = "distance"
        const val REC_MOVING = "moving"
        const val REC_GRAVEL = "gravel"
        const val REC_ASCENT = "ascent"
        const val REC_ALTITUDE = "altitude"
        const val REC_FAR_HOME = "farHome"
        const val REC_CORNER = "corner"

        /**
         * The order of DEFS sets the order in which add reports beaten keys.
         */
        val DEFS = listOf(
            Def(REC_SPEED, "Prędkość maksymalna", true, "km/h"),
            Def(REC_LEAN_L, "Największy wychył w lewo", true, "°"),
            Def(REC_LEAN_R, "Największy wychył w prawo", true, "°"),
            Def(REC_ACC_0_50, "Rozpędzenie 0–50 km/h", false, "s"),
            Def(REC_ACC_50_100, "Rozpędzenie 50–100 km/h", false, "s"),
            Def(REC_BRAKE, "Najmocniejsze hamowanie", true, "m/s²"),
            Def(REC_DISTANCE, "Najdłuższy przejazd", true, "km"),
            Def(REC_MOVING, "Najdłużej w siodle", true, "h"),
            Def(REC_GRAVEL, "Najdłuższy odcinek szutru", true, "km"),
            Def(REC_ASCENT, "Największe przewyższenie", true, "m"),
            Def(REC_ALTITUDE, "Najwyższy punkt", true, "m n.p.m."),
            Def(REC_FAR_HOME, "Najdalej od domu", true, "km"),
            Def(REC_CORNER, "Najciaśniejszy zakręt", false, "m"),
        )

        fun defOf(key: String): Def? = DEFS.firstOrNull { it.key == key }

        val EMPTY = Snapshot(Totals(), emptyMap())
    }
}
