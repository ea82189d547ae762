package pl.peltanor.navi.car

import org.maplibre.android.style.sources.GeoJsonSource

import pl.peltanor.navi.Prefs
import pl.peltanor.navi.data.NoclegStore

/** Wczytuje miejsca regionu i przekazuje je do źródła POI na mapie (w głównym wątku). */
internal suspend fun NaviCarScreen.loadPois(region: String, poiSource: GeoJsonSource) {
    // A null or empty list returns before touching miejscaNaMapie or the source, so whatever the
    // map already shows is left as it is.
    val list = NoclegStore.load(carContext, region) ?: return
    if (list.isEmpty()) return
    val json = NoclegStore.geoJson(list, Prefs.noclegGroups(carContext), Prefs.mseeAlways(carContext))
    // miejscaNaMapie and the source are updated together in one main-thread task.
    mainHandler.post { miejscaNaMapie = list; placePois(poiSource, json) }
}

/**
 * Wgranie GeoJSON miejsc do źródła — dopiero gdy [rendererGotowy]; inaczej ponowienie
 * za 300 ms. Gdy renderer jest gotowy, wgranie następuje z opóźnieniem 1200 ms.
 */
private fun NaviCarScreen.placePois(poiSource: GeoJsonSource, json: String) {
    if (maplibre == null) return
    if (!rendererGotowy) {
        // Retries every 300 ms with no limit until rendererGotowy, stopping only if maplibre
        // becomes null.
        mainHandler.postDelayed({ placePois(poiSource, json) }, 300)
        return
    }
    mainHandler.postDelayed({ setGeoJsonSafely(poiSource, json) }, 1200L)
}

private fun NaviCarScreen.setGeoJsonSafely(poiSource: GeoJsonSource, json: String) {
    // Checked again because maplibre may become null during the 1200 ms delay; any exception from
    // setGeoJson is swallowed.
    if (maplibre == null) return
    try { poiSource.setGeoJson(json) } catch (_: Throwable) {}
}
