package pl.peltanor.navi

import pl.peltanor.navi.data.NoclegStore

/**
 * Miejsca wzdłuż trasy z [MainActivity.placesAlongRoute], do wywołania w korutynie.
 */
internal suspend fun MainActivity.alongRouteItems(): List<Triple<NoclegStore.Place, Double, Double>> =
    placesAlongRoute()
