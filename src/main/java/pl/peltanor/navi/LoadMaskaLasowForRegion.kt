/*
 * Calls zapomnij for the region and only then dlaRegionu, in that order, inside one IO-dispatcher
 * block, returning dlaRegionu's mask.
 */
package pl.peltanor.navi

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pl.peltanor.navi.nav.MaskaLasow

/** Wymuszone przeliczenie maski dla regionu. */
suspend fun MainActivity.loadMaskaLasowForRegion(region: String) =
    withContext(Dispatchers.IO) {
        MaskaLasow.zapomnij(region)
        MaskaLasow.dlaRegionu(this@loadMaskaLasowForRegion, region)
    }
