/*
 * Answers whether a lat/lon point lies in a built-up cell of a one-bit-per-cell grid, near one, or
 * outside it. The point's degree offsets from (lat0, lon0) are scaled to metres and divided by the
 * cell size to get column x and row y, and stan then tests that cell and its neighbours. Grids are
 * read from a gzip stream holding a fixed header followed by packed rows. Per-region results are
 * cached, including failed loads.
 */
package pl.peltanor.navi.nav

import android.content.Context
import java.io.DataInputStream
import java.io.File
import java.io.InputStream
import java.util.zip.GZIPInputStream
import kotlin.math.floor

/**
 * Mapa zabudowy (assets/zabudowa-<region>.bin) – siatka komórek [komorkaM] m,
 * bit na komórkę.
 *
 * Wynik: W_ZABUDOWIE (komórka zabudowana), BLISKO (zabudowa w promieniu
 * BLISKO_KOMOREK komórek), POZA (brak zabudowy lub punkt poza siatką).
 */
class Zabudowa(
    private val lat0: Double, private val lon0: Double,
    private val cols: Int, private val rows: Int,
    private val komorkaM: Int, private val mNaStopienLon: Double,
    private val bity: ByteArray,
) {
    enum class Stan { W_ZABUDOWIE, BLISKO, POZA }

    /**
     * Rows are padded to whole bytes: cols = 10 gives 2 bytes per row, so row y starts at byte
     * y*2.
     */
    private val bajtowNaWiersz = (cols + 7) / 8

    private fun bit(x: Int, y: Int): Boolean {
        if (x < 0 || y < 0 || x >= cols || y >= rows) return false
        val i = y * bajtowNaWiersz + (x shr 3)
        if (i < 0 || i >= bity.size) return false
        // Bits run from the least significant upward: x = 10 reads byte y*2+1, bit 2.
        return (bity[i].toInt() and (1 shl (x and 7))) != 0
    }

    fun stan(lat: Double, lon: Double): Stan {
        // Example: with komorkaM 100, a point 250 m east of lon0 gives x = floor(2.5) = 2; points
        // west or south of the origin give negative indices and return POZA.
        val x = floor((lon - lon0) * mNaStopienLon / komorkaM).toInt()
        val y = floor((lat - lat0) * M_NA_STOPIEN_LAT / komorkaM).toInt()
        if (x < 0 || y < 0 || x >= cols || y >= rows) return Stan.POZA
        if (bit(x, y)) return Stan.W_ZABUDOWIE
        // Scans a 7x7 square around the cell; bit() returns false off the grid, so edge cells
        // work.
        for (dy in -BLISKO_KOMOREK..BLISKO_KOMOREK)
            for (dx in -BLISKO_KOMOREK..BLISKO_KOMOREK)
                if (bit(x + dx, y + dy)) return Stan.BLISKO
        return Stan.POZA
    }

    /** Czy punkt w ogóle leży w bbox siatki. */
    fun obejmuje(lat: Double, lon: Double): Boolean {
        val x = floor((lon - lon0) * mNaStopienLon / komorkaM).toInt()
        val y = floor((lat - lat0) * M_NA_STOPIEN_LAT / komorkaM).toInt()
        return x in 0 until cols && y in 0 until rows
    }

    companion object {
        private const val M_NA_STOPIEN_LAT = 111320.0
        private const val BLISKO_KOMOREK = 3 // promień sąsiedztwa w komórkach
        private val cache = HashMap<String, Zabudowa?>()

        /**
         * The whole lookup-and-load runs under one lock, so a region is never loaded twice at
         * once.
         */
        @Synchronized
        fun dlaRegionu(ctx: Context, region: String?): Zabudowa? {
            if (region.isNullOrEmpty()) return null
            cache[region]?.let { return it }
            // A failed load is stored as null; containsKey tells it apart from a region never
            // tried, so the asset is not reopened.
            if (cache.containsKey(region)) return null // negatywny cache (nieudane wczytanie)
            return wczytaj(ctx, region).also { cache[region] = it }
        }

        /** Wczytuje mapę z dowolnego pliku. */
        fun zPliku(f: File): Zabudowa? =
            if (!f.isFile) null else try { f.inputStream().use { zeStrumienia(it) } } catch (_: Exception) { null }

        private fun wczytaj(ctx: Context, region: String): Zabudowa? = try {
            ctx.assets.open("zabudowa-$region.bin").use { zeStrumienia(it) }
        } catch (_: Exception) { null }

        private fun zeStrumienia(raw: InputStream): Zabudowa? {
            DataInputStream(GZIPInputStream(raw)).use { ins ->
                    val sig = ByteArray(8).also { ins.readFully(it) }
                    // After the signature come big-endian lat0, lon0, cols, rows, cell size and
                    // metres per degree of longitude.
                    if (String(sig, Charsets.US_ASCII) != "ADVZAB1 ") return null
                    val lat0 = ins.readDouble(); val lon0 = ins.readDouble()
                    val cols = ins.readInt(); val rows = ins.readInt()
                    val komorkaM = ins.readInt(); val mNaStopienLon = ins.readDouble()
                    // readFully throws if the stream is short, and both callers turn that into
                    // null.
                    val bytes = (cols + 7) / 8 * rows
                    val bity = ByteArray(bytes).also { ins.readFully(it) }
                    return Zabudowa(lat0, lon0, cols, rows, komorkaM, mNaStopienLon, bity)
            }
        }
    }
}
