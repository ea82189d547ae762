package pl.peltanor.navi.data

import kotlin.math.abs
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.sqrt

/**
 * Czysta logika statystyk jazdy (bez Android SDK) — karmi się próbkami z fixów GPS i
 * liczy: dystans/czas ruchu, prędkość max, 0–50/50–100, najmocniejsze hamowanie,
 * przechyły L/P (z ω), zakręty i najciaśniejszy promień, przewyższenia, szutry, dystans od domu.
 */
internal class RideStatsCollector(private val home: DoubleArray? = null) {

    private var distanceM = 0.0
    private var gravelM = 0.0
    private var ascentM = 0.0
    private var movingMs = 0L
    private var maxSpeedMps = 0.0
    private var maxAlt = Double.NaN
    private var standingSinceMs = 0L      // czas ostatniego postoju (start pomiaru 0–50)
    private var acc0to50: Double? = null
    private var acc50to100: Double? = null
    private var hardestBrake = 0.0
    private var tightestR = Double.NaN
    private var maxLeanL = 0.0
    private var maxLeanR = 0.0
    private var corners = 0
    private var inCorner = false
    private var curGravelM = 0.0
    private var longestGravelM = 0.0
    private var farthestHome = 0.0

    private val speedWin = DoubleArray(3) { Double.NaN }
    private var winIdx = 0
    private var prevLat = Double.NaN
    private var prevLon = Double.NaN
    private var prevMs = 0L
    private var prevSpeed = Double.NaN
    private var prevBearing = Double.NaN
    private var altRef = Double.NaN

    // Początek ciągłej jazdy ≥50 km/h (start pomiaru 50–100); zerowany, gdy prędkość spadnie poniżej 50.
    private var since50Ms = 0L

    fun onFix(lat: Double, lon: Double, timeMs: Long, speedMps: Double?, bearingDeg: Double?,
              altM: Double?, accuracyM: Double?, unpaved: Boolean = false) {
        val good = accuracyM == null || accuracyM <= GOOD_ACCURACY_M
        // The first fix has dt 0, which falls outside MIN_DT, so no delta, brake or lean is taken
        // from it.
        val dt = if (prevMs == 0L) 0.0 else (timeMs - prevMs) / 1000.0
        // Dystans/czas ruchu z delty pozycji między fixami; ruch, gdy prędkość (lub delta/dt) ≥ MOVING_MIN_MS.
        if (!prevLat.isNaN() && dt in MIN_DT..MAX_DT) {
            val d = distM(prevLat, prevLon, lat, lon)
            // Without a reported speed the step's own average speed is used; for example 12 m over
            // 2 s gives 6 m/s.
            if ((speedMps ?: (d / dt)) >= MOVING_MIN_MS) {
                distanceM += d; movingMs += (timeMs - prevMs)
                // Seria = ciągłe odcinki nieutwardzone; odcinek utwardzony ją przerywa, zapamiętujemy najdłuższą.
                if (unpaved) { gravelM += d; curGravelM += d; if (curGravelM > longestGravelM) longestGravelM = curGravelM }
                else curGravelM = 0.0
            }
        }

        // Prędkość max = minimum z okna 3 ostatnich dobrych próbek (odcina pojedyncze skoki GPS), poniżej MAX_SANE_MS.
        if (speedMps != null && good) {
            // Slots start as NaN, so min() is only trusted once the window is full; after that it
            // holds the three newest good speeds.
            speedWin[winIdx++ % speedWin.size] = speedMps
            // Taking the minimum means a speed counts only if three good samples in a row reach
            // it; for example 30, 45 and 31 m/s give 30.
            if (winIdx >= speedWin.size) speedWin.min().takeIf { it.isFinite() && it > maxSpeedMps && it < MAX_SANE_MS }
                ?.let { maxSpeedMps = it }
        }

        if (speedMps != null) {
            // 0–50: zegar od ostatniego postoju (≤ STANDING_MS).
            if (speedMps <= STANDING_MS) { standingSinceMs = timeMs; since50Ms = 0L }
            // A zero standingSinceMs means no stop has been seen yet, so a ride that starts
            // already moving never records 0–50.
            if (standingSinceMs != 0L && acc0to50 == null && speedMps >= KMH_50) {
                val s = (timeMs - standingSinceMs) / 1000.0
                // Only the first crossing is kept, and times outside 0.5–60 s are dropped as
                // implausible.
                if (s in 0.5..60.0) acc0to50 = s
            }
            // 50–100: zegar od początku ciągłej jazdy ≥50 km/h (zerowany poniżej 50).
            if (speedMps >= KMH_50) {
                // Only the first sample at or above 50 km/h sets the clock; later ones keep the
                // original start.
                if (since50Ms == 0L) since50Ms = timeMs
            } else since50Ms = 0L
            if (since50Ms != 0L && acc50to100 == null && speedMps >= KMH_100) {
                val s = (timeMs - since50Ms) / 1000.0
                if (s in 0.5..120.0) acc50to100 = s
            }
            // Najmocniejsze hamowanie; opóźnienia ≥ MAX_SANE_ACC to błąd GPS.
            if (prevSpeed.isFinite() && dt in MIN_DT..3.0 && good) {
                // A positive value means slowing; for example 25 down to 19 m/s over 1 s gives 6
                // m/s².
                val dec = (prevSpeed - speedMps) / dt
                if (dec > hardestBrake && dec < MAX_SANE_ACC) hardestBrake = dec
            }
        }

        // Przechyły L/P i zakręty z prędkości kątowej ω — tylko przy krótkim dt i prędkości ≥ LEAN_MIN_MS.
        if (speedMps != null && bearingDeg != null && prevBearing.isFinite() && dt in MIN_DT..3.0
            && speedMps >= LEAN_MIN_MS && good) {
            // Normalizing first keeps a turn across north small; for example 350° to 10° gives
            // +20°, not −340°.
            val omegaRad = Math.toRadians(normalizeDeg(bearingDeg - prevBearing)) / dt
            // The lean needed to balance a turn is atan(v·ω/g); for example 20 m/s at 0.3 rad/s
            // gives about 31°.
            val leanRad = atan(speedMps * abs(omegaRad) / G)
            val leanDeg = Math.toDegrees(leanRad)
            // Kąt ≥ MAX_SANE_LEAN to błąd GPS (skok kursu), nie przechył.
            if (leanDeg < MAX_SANE_LEAN) {
                // Znak ω: dodatni = skręt w prawo.
                if (omegaRad < 0 && leanDeg > maxLeanL) maxLeanL = leanDeg
                if (omegaRad > 0 && leanDeg > maxLeanR) maxLeanR = leanDeg
            }
            // Entering needs ω above 0.12 but leaving needs ω below 0.06, so a turn that wavers in
            // between counts once.
            if (abs(omegaRad) > CORNER_OMEGA) {
                if (!inCorner) { corners++; inCorner = true }
                // Promień r = v/ω; zakręt z histerezą (CORNER_OMEGA wejście, 0.06 wyjście).
                // Promienie < MIN_SANE_RADIUS to szum GPS.
                if (speedMps >= CORNER_MIN_MS) {
                    // Turn radius is v/ω; for example 15 m/s at 0.5 rad/s gives 30 m.
                    val r = speedMps / abs(omegaRad)
                    if (r >= MIN_SANE_RADIUS && (tightestR.isNaN() || r < tightestR)) tightestR = r
                }
            } else if (abs(omegaRad) < 0.06) inCorner = false
        }

        // Przewyższenia z martwą strefą ALT_DEADBAND.
        if (altM != null && !altM.isNaN()) {
            if (maxAlt.isNaN() || altM > maxAlt) maxAlt = altM
            if (altRef.isNaN()) altRef = altM
            else when {
                // Climb is added only once it exceeds the deadband, and the reference then moves
                // to the new height; small GPS altitude jitter adds nothing.
                altM - altRef > ALT_DEADBAND -> { ascentM += altM - altRef; altRef = altM }
                // A drop moves the reference down without adding anything, so the next climb is
                // measured from the low point.
                altRef - altM > ALT_DEADBAND -> altRef = altM
            }
        }

        if (home != null) {
            // home must hold at least [lat, lon].
            val dh = distM(home[0], home[1], lat, lon)
            if (dh > farthestHome) farthestHome = dh
        }

        // These are updated on every fix, even poor ones, so the next dt is always measured from
        // the latest sample.
        prevLat = lat; prevLon = lon; prevMs = timeMs
        if (speedMps != null) prevSpeed = speedMps
        if (bearingDeg != null) prevBearing = bearingDeg
    }

    fun result(rideName: String, atMs: Long) = RideStats(
        ride = rideName, atMs = atMs,
        distanceM = distanceM, gravelM = gravelM, movingS = movingMs / 1000,
        maxSpeedKmh = maxSpeedMps * 3.6, ascentM = ascentM,
        maxAltitudeM = maxAlt,
        acc0to50s = acc0to50, acc50to100s = acc50to100,
        hardestBrakeMs2 = hardestBrake, maxLeanLeftDeg = maxLeanL, maxLeanRightDeg = maxLeanR,
        longestGravelM = longestGravelM, farthestFromHomeM = farthestHome,
        corners = corners, tightestCornerM = tightestR)

    private fun distM(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val mLat = 111_320.0
        // Flat-earth approximation that shrinks east–west metres by cos(latitude); good enough for
        // the short gaps between fixes.
        val mLon = 111_320.0 * cos(Math.toRadians((lat1 + lat2) / 2))
        val dy = (lat2 - lat1) * mLat
        val dx = (lon2 - lon1) * mLon
        return sqrt(dy * dy + dx * dx)
    }

    private fun normalizeDeg(d: Double): Double {
        // Kotlin % keeps the dividend's sign, so the result lies in (−360, 360) before being
        // folded into ±180.
        var x = d % 360.0
        if (x > 180.0) x -= 360.0
        if (x < -180.0) x += 360.0
        return x
    }

    companion object {
        const val G = 9.81
        /** poniżej — postój, nie ruch */
        private const val MOVING_MIN_MS = 1.0
        private const val MIN_DT = 0.4          // za gęsto na deltę kąta
        private const val MAX_DT = 10.0         // dziura/tunel — nie wliczać skoków
        private const val GOOD_ACCURACY_M = 15.0
        private const val LEAN_MIN_MS = 4.17    // poniżej — wolne lawirowanie, kąty bezsensowne
        private const val CORNER_OMEGA = 0.12
        private const val CORNER_MIN_MS = 8.33  // r = v/ω liczony dopiero od tej prędkości
        private const val MIN_SANE_RADIUS = 8.0 // krótsze promienie to szum GPS
        private const val STANDING_MS = 1.4
        private const val KMH_50 = 13.89
        private const val KMH_100 = 27.78
        private const val ALT_DEADBAND = 3.0
        private const val MAX_SANE_MS = 69.4    // 250 km/h — powyżej to błąd GPS, nie motocykl
        // Większe opóźnienia to błąd GPS.
        private const val MAX_SANE_ACC = 12.0
        private const val MAX_SANE_LEAN = 55.0  // więcej = błąd GPS, nie przechył
    }
}
