package pl.peltanor.navi.nav

import kotlin.math.cos
import kotlin.math.sqrt

/**
 * Straż Lasu: komunikat przy wjeździe na teren Lasów Państwowych.
 * Filtry przeciw fałszywym zapowiedziom:
 *  1. punkt musi leżeć w masce PGL LP (MaskaLasow) i na drodze leśnej (DrogiLesne.czyLesna);
 *  2. zmiana stanu dopiero po HISTEREZA_M metrów jazdy w nowym stanie;
 *  3. kolejna zapowiedź najwcześniej po MIN_ODSTEP_M od poprzedniej.
 */
class StrazLasu(private val maska: MaskaLasow?) {

    private var wLesie = false
    private var kandydat = false
    private var metrowNaProbie = 0.0
    private var poprzedni: DoubleArray? = null
    private var odOstatniejZapowiedziM = Double.MAX_VALUE

    fun reset() {
        wLesie = false
        kandydat = false
        metrowNaProbie = 0.0
        odOstatniejZapowiedziM = Double.MAX_VALUE
        poprzedni = null
    }

    /** Komunikat przy wjeździe na PGL (inaczej null). Pierwszy fix tylko ustala stan. */
    fun onFix(lon: Double, lat: Double, tagiDrogi: Map<String, String>? = null): String? {
        val m = maska ?: return null
        if (m.pusta) return null
        val prev = poprzedni
        poprzedni = doubleArrayOf(lon, lat)
        // The first fix only records the state; starting inside a forest therefore raises no
        // announcement.
        if (prev == null) {
            val w = m.czyPglLp(lon, lat) && DrogiLesne.czyLesna(tagiDrogi)
            wLesie = w
            kandydat = w
            return null
        }
        val drogaM = odleglosc(prev[0], prev[1], lon, lat)
        // NaN/Inf = próbka śmieciowa; pomijamy ją bez narastania dystansu
        if (!drogaM.isFinite() || drogaM <= 0.0) return null
        // MAX_VALUE means no announcement yet and is kept as is, so the first entry into forest
        // always passes the spacing check.
        if (odOstatniejZapowiedziM != Double.MAX_VALUE) odOstatniejZapowiedziM += drogaM
        val czyW = m.czyPglLp(lon, lat) && DrogiLesne.czyLesna(tagiDrogi)
        // Every change of candidate state restarts the hysteresis counter, so a flicker shorter
        // than 250 m never switches wLesie.
        if (czyW != kandydat) { kandydat = czyW; metrowNaProbie = 0.0 }
        metrowNaProbie += drogaM
        if (czyW == wLesie || metrowNaProbie < HISTEREZA_M) return null
        wLesie = czyW
        metrowNaProbie = 0.0
        // Leaving forest also needs 250 m of travel, but returns no message and leaves the spacing
        // counter running.
        if (!czyW) return null // wyjazd z lasu – bez alertu
        if (odOstatniejZapowiedziM < MIN_ODSTEP_M) return null
        odOstatniejZapowiedziM = 0.0
        return KOMUNIKAT
    }

    companion object {
        const val MIN_ODSTEP_M = 3000.0
        const val HISTEREZA_M = 250.0
        const val KOMUNIKAT =
            "Wjeżdżasz na teren Lasów Państwowych. Ruch pojazdów " +
            "silnikowych tylko drogami oznakowanymi."
        private fun odleglosc(lon1: Double, lat1: Double, lon2: Double, lat2: Double): Double {
            // Uses the mean latitude of both points for the longitude scale.
            val mLon = cos(Math.toRadians((lat1 + lat2) / 2)) * 111320.0
            val dE = (lon2 - lon1) * mLon
            val dN = (lat2 - lat1) * 111320.0
            return sqrt(dE * dE + dN * dN)
        }
    }
}
