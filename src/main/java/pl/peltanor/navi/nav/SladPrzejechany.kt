package pl.peltanor.navi.nav

import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.hypot

/**
 * Ślad przejechany: wykrywanie wierzchołków trasy, które zostaną przejechane
 * ponownie dalej na trasie, oraz kawałki trasy już przejechanej.
 * Siatka przestrzenna liczona w stałej 25 m.
 */
object SladPrzejechany {
    private const val SIATKA_M = 25.0
    /** odleglość korytarza, w jakim ślad pokrywa wierzchołek [m] */
    private const val PROG_POKRYCIA_M = 22.0
    /** ślad liczy się dopiero po zajechaniu dalej niż to za wierzchołek [m] */
    private const val MIN_ODSTEP_POWTORKI_M = 40.0

    /** wynik[i] = najmniejsza droga narastająca [m] punktu trasy leżącego co najmniej
     *  MIN_ODSTEP_POWTORKI_M dalej i nie dalej niż PROG_POKRYCIA_M od wierzchołka i;
     *  NaN, gdy takiego punktu brak. */
    fun powtorki(linia: List<DoubleArray>, cum: DoubleArray): DoubleArray {
        val n = linia.size
        val wynik = DoubleArray(n) { Double.NaN }
        // Returns all-NaN when there are fewer than two points or cum does not match the line.
        if (n < 2 || cum.size != n) return wynik
        val mNaStopien = 111320.0
        // Longitude is scaled by cos(latitude) so cells are roughly square in metres; at lat 52°
        // one degree of longitude is about 68.5 km, giving cells near 25 m on both axes.
        fun kx(p: DoubleArray) = floor(p[0] * mNaStopien * cos(Math.toRadians(p[1])) / SIATKA_M).toLong()
        fun ky(p: DoubleArray) = floor(p[1] * mNaStopien / SIATKA_M).toLong()
        // Packs both cell indices into one Long key: x in the high 32 bits, y masked to its low 32
        // bits so a negative y does not spill into x.
        fun klucz(x: Long, y: Long) = (x shl 32) xor (y and 0xFFFFFFFFL)
        // siatka: każdy punkt trafia do jednej komórki; kandydatów szukamy
        // w komórce wierzchołka i 8 sąsiednich
        val siatka = HashMap<Long, MutableList<Int>>()
        for (i in 0 until n) {
            val k = klucz(kx(linia[i]), ky(linia[i]))
            siatka.getOrPut(k) { mutableListOf() }.add(i)
        }
        for (i in 0 until n) {
            val p = linia[i]
            val cx = kx(p); val cy = ky(p)
            var trafienie = Double.NaN
            // Searching the 3×3 block of 25 m cells covers the whole 22 m corridor, because a
            // point within 22 m can be at most one cell away on each axis.
            for (dx in -1..1) for (dy in -1..1) {
                siatka[klucz(cx + dx, cy + dy)]?.forEach { k ->
                    if (cum[k] - cum[i] < MIN_ODSTEP_POWTORKI_M) return@forEach
                    if (odlM(p[1], p[0], linia[k][1], linia[k][0]) > PROG_POKRYCIA_M) return@forEach
                    if (trafienie.isNaN() || cum[k] < trafienie) trafienie = cum[k]
                }
            }
            wynik[i] = trafienie
        }
        return wynik
    }

    /** Kawałki trasy przejechane do [progressM]. Wierzchołek, który zostanie
     *  przejechany ponownie dalej (powtorka > progressM), przerywa kawałek.
     *  Ostatni kawałek kończy się punktem interpolowanym na [progressM]. */
    fun kawalki(
        linia: List<DoubleArray>,
        cum: DoubleArray,
        powtorka: DoubleArray,
        progressM: Double,
    ): List<List<DoubleArray>> {
        val total = linia.size
        if (total < 2 || cum.size != total || progressM <= 0.0) return emptyList()
        val wyniki = ArrayList<List<DoubleArray>>()
        var z = ArrayList<DoubleArray>()
        // A powtorka array of the wrong size is ignored and the route is never split.
        val maPowt = powtorka.size == total
        var i = 0
        while (i < total && cum[i] <= progressM) {
            if (maPowt && !powtorka[i].isNaN() && powtorka[i] > progressM) {
                // odcinek przejechany ponownie później – przerywamy kawałek
                if (z.size >= 2) wyniki.add(z)
                z = ArrayList()
                i++
                continue
            }
            z.add(linia[i])
            i++
        }
        // Only when the loop stopped inside the route (i ≥ 1 and i < total) and a piece is open; a
        // vertex that broke the piece leaves z empty, so nothing is interpolated onto it.
        if (i in 1 until total && z.isNotEmpty()) {
            // ścięty wierzchołek interpolowany na progresie
            val c0 = cum[i - 1]
            val c1 = cum[i]
            // Clamped to 0..1; a zero-length segment gives t = 0 and repeats the previous vertex.
            val t = if (c1 > c0) ((progressM - c0) / (c1 - c0)).coerceIn(0.0, 1.0) else 0.0
            val a = linia[i - 1]; val b = linia[i]
            z.add(doubleArrayOf(a[0] + (b[0] - a[0]) * t, a[1] + (b[1] - a[1]) * t))
        }
        if (z.size >= 2) wyniki.add(z)
        return wyniki
    }

    /**
     * Cumulative distance along the line, c[0] = 0; an empty line gives an empty array.
     */
    fun cum(linia: List<DoubleArray>): DoubleArray {
        val c = DoubleArray(linia.size)
        for (i in 1 until linia.size)
            c[i] = c[i - 1] + odlM(linia[i - 1][1], linia[i - 1][0],
                                   linia[i][1], linia[i][0])
        return c
    }

    /** Dystans [m] z korektą cos(lat) – lokalnie wystarcza płaski wzór. */
    private fun odlM(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        // Flat approximation using the first point's latitude; adequate only for short segments.
        val mLon = 111320.0 * cos(Math.toRadians(lat1))
        val mLat = 111320.0
        return hypot((lon2 - lon1) * mLon, (lat2 - lat1) * mLat)
    }
}
