package pl.peltanor.navi

/**
 * Passes s unchanged to traveledLineGeoJson; the result may be null.
 */
suspend fun MainActivity.startPreviewGeoJson(s: Double): String? = traveledLineGeoJson(s)
