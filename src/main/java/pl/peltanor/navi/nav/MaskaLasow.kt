package pl.peltanor.navi.nav

import android.content.Context
import java.io.File

/** Maska lasów państwowych (PGL LP) regionu: plik `lasy-<region>.bin`, siatka jak w Zabudowa. */
class MaskaLasow(private val siatka: Zabudowa?) {

    /** Brak danych — żaden punkt nie jest w lesie PGL LP. */
    val pusta: Boolean get() = siatka == null

    /** Czy punkt leży w komórce lasu państwowego. */
    fun czyPglLp(lon: Double, lat: Double): Boolean =
        siatka?.stan(lat, lon) == Zabudowa.Stan.W_ZABUDOWIE

    companion object {
        /**
         * Empty masks are cached as well, so a file that appears later is read only after
         * zapomnij.
         */
        private val cache = HashMap<String, MaskaLasow>()

        /** Maska regionu (z pamięci); bez pliku — pusta maska. */
        @Synchronized
        fun dlaRegionu(ctx: Context, region: String): MaskaLasow =
            cache.getOrPut(region) { MaskaLasow(Zabudowa.zPliku(File(ctx.filesDir, "lasy-$region.bin"))) }

        /** Usuwa maskę regionu z pamięci (np. po pobraniu nowego pliku). */
        @Synchronized
        fun zapomnij(region: String) { cache.remove(region) }
    }
}
