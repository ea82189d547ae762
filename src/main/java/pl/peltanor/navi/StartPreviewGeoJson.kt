package pl.peltanor.navi

/**
 * Passes progressM unchanged to traveledLineGeoJson; the result may be null.
 */
suspend fun MainActivity.startPreviewGeoJson(progressM: Double): String? = traveledLineGeoJson(progressM)
