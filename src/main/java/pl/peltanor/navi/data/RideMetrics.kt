package pl.peltanor.navi.data

/** Wspólny stan statystyk bieżącej jazdy: przekazuje fixy GPS wraz z flagą
 *  `unpavedNow` do kolektora i udostępnia wynik. */
object RideMetrics {

    /**
     * Volatile so a start() or clear() on one thread is seen by fix callbacks on another.
     */
    @Volatile private var collector: RideStatsCollector? = null

    /** Czy jedziemy teraz po nieutwardzonej nawierzchni. */
    @Volatile var unpavedNow = false

    fun start(home: DoubleArray? = null) {
        collector = RideStatsCollector(home)
        unpavedNow = false
    }

    fun onFix(
        lat: Double, lon: Double, timeMs: Long,
        speedMps: Double?, bearingDeg: Double?, altM: Double?, accuracyM: Double?,
    ) {
        collector?.onFix(
            lat, lon, timeMs, speedMps, bearingDeg, altM, accuracyM,
            unpaved = unpavedNow,
        )
    }

    /** Wynik bieżących statystyk — null, gdy jazda nie jest rozpoczęta. */
    fun result(rideName: String, atMs: Long): RideStats? = collector?.result(rideName, atMs)

    /**
     * After clearing, result() returns null until the next start().
     */
    fun clear() { collector = null }
}
