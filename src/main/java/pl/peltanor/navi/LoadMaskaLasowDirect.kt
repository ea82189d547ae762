/*
 * Fetches a region's MaskaLasow through dlaRegionu on the IO dispatcher, keeping the caller's
 * thread free.
 */
package pl.peltanor.navi

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pl.peltanor.navi.nav.MaskaLasow

suspend fun MainActivity.loadMaskaLasowDirect(region: String): MaskaLasow =
    withContext(Dispatchers.IO) { MaskaLasow.dlaRegionu(this@loadMaskaLasowDirect, region) }
