/*
 * Carries one spoken instruction at a point, with the distance onward to the next one.
 */
package pl.peltanor.navi.domain

data class VoiceHint(
    val lon: Double,
    val lat: Double,
    val command: Int,
    val distanceToNextM: Double,
    val text: String,
    val exitNumber: Int = 0,
)
