package pl.peltanor.navi.data

import java.io.File
import org.json.JSONObject

/**
 * Descriptive stats of a recorded ride (collected from its GPS fixes), cached to a
 * `.stats.json` sidecar next to the ride's GPX file.
 */
data class RideStats(
    val ride: String,                 // GPX file name
    val atMs: Long,                   // when these stats were computed
    val distanceM: Double = 0.0,
    val gravelM: Double = 0.0,
    val movingS: Long = 0,
    val maxSpeedKmh: Double = 0.0,
    val ascentM: Double = 0.0,
    val maxAltitudeM: Double = Double.NaN,    // NaN = unknown, left out of the JSON
    val acc0to50s: Double? = null,            // null = not measured, left out of the JSON
    val acc50to100s: Double? = null,
    val hardestBrakeMs2: Double = 0.0,
    val maxLeanLeftDeg: Double = 0.0,
    val maxLeanRightDeg: Double = 0.0,
    val longestGravelM: Double = 0.0,
    val farthestFromHomeM: Double = 0.0,
    val corners: Int = 0,
    val tightestCornerM: Double = Double.NaN,
    val v: Int = SCHEMA,
) {
    /**
     * Key names here must match those read back in fromJson; a renamed key silently falls back to
     * its default when read.
     */
    fun toJson(): String {
        val o = JSONObject()
        o.put("v", v)
        o.put("ride", ride)
        o.put("atMs", atMs)
        o.put("distanceM", distanceM)
        o.put("gravelM", gravelM)
        o.put("movingS", movingS)
        o.put("maxSpeedKmh", maxSpeedKmh)
        o.put("ascentM", ascentM)
        // JSONObject rejects NaN, so unknown values are left out, and fromJson turns the missing
        // key back into NaN.
        if (!maxAltitudeM.isNaN()) o.put("maxAltitudeM", maxAltitudeM)
        // Left out rather than written as null, so that the has() check in fromJson restores null.
        if (acc0to50s != null) o.put("acc0to50s", acc0to50s)
        if (acc50to100s != null) o.put("acc50to100s", acc50to100s)
        o.put("hardestBrakeMs2", hardestBrakeMs2)
        o.put("maxLeanLeftDeg", maxLeanLeftDeg)
        o.put("maxLeanRightDeg", maxLeanRightDeg)
        o.put("longestGravelM", longestGravelM)
        o.put("farthestFromHomeM", farthestFromHomeM)
        o.put("corners", corners)
        if (!tightestCornerM.isNaN()) o.put("tightestCornerM", tightestCornerM)
        return o.toString()
    }

    companion object {
        /**
         * Written as "v" in every file; a file without "v" is read as this schema.
         */
        const val SCHEMA = 1

        /** Tolerant: missing fields fall back to their defaults. */
        fun fromJson(s: String): RideStats {
            // Throws JSONException on text that is not a JSON object. Only missing fields are
            // tolerated.
            val o = JSONObject(s)
            return RideStats(
                ride = o.optString("ride"),
                atMs = o.optLong("atMs"),
                distanceM = o.optDouble("distanceM", 0.0),
                gravelM = o.optDouble("gravelM", 0.0),
                movingS = o.optLong("movingS"),
                maxSpeedKmh = o.optDouble("maxSpeedKmh", 0.0),
                ascentM = o.optDouble("ascentM", 0.0),
                maxAltitudeM = o.optDouble("maxAltitudeM", Double.NaN),
                acc0to50s = if (o.has("acc0to50s")) o.getDouble("acc0to50s") else null,
                acc50to100s = if (o.has("acc50to100s")) o.getDouble("acc50to100s") else null,
                hardestBrakeMs2 = o.optDouble("hardestBrakeMs2", 0.0),
                maxLeanLeftDeg = o.optDouble("maxLeanLeftDeg", 0.0),
                maxLeanRightDeg = o.optDouble("maxLeanRightDeg", 0.0),
                longestGravelM = o.optDouble("longestGravelM", 0.0),
                farthestFromHomeM = o.optDouble("farthestFromHomeM", 0.0),
                corners = o.optInt("corners", 0),
                tightestCornerM = o.optDouble("tightestCornerM", Double.NaN),
                v = o.optInt("v", SCHEMA),
            )
        }

        /** `<gpx name>.stats.json`, next to the GPX file. */
        // Example: "ride.gpx" gets the sidecar "ride.stats.json". A GPX path with no parent
        // directory yields a relative sidecar path.
        fun fileFor(gpx: File): File = File(gpx.parentFile, "${gpx.nameWithoutExtension}.stats.json")
    }
}
