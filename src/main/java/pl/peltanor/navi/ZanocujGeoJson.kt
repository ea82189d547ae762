/*
 * Serializes a Zanocuj set to GeoJSON off the caller's thread.
 */
package pl.peltanor.navi

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pl.peltanor.navi.nav.Zanocuj

/** Zanocuj jako GeoJSON. */
suspend fun zanocujGeoJson(zbior: Zanocuj.Zbior) = withContext(Dispatchers.IO) {
    // with(Zanocuj) puts Zanocuj's members in scope for the geoJson call.
    with(Zanocuj) { zbior.geoJson() }
}
