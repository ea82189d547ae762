package pl.peltanor.navi

import android.os.SystemClock
import android.widget.TextView
import kotlinx.coroutines.delay

/** Po 2,5 s, a potem co 2 s pokazuje czas liczenia trasy, dopóki liczenie trwa. */
suspend fun MainActivity.startVariantsTicker(gen: Int, farKm: Double, result: TextView) {
    val t0 = SystemClock.elapsedRealtime()
    delay(2500)
    // Ends once a newer generation starts or routing stops; it is checked after each delay.
    while (gen == variantGen && routing) {
        // Whole seconds since the start, e.g. 4600 ms elapsed shows 4.
        val sec = (SystemClock.elapsedRealtime() - t0) / 1000
        val tekst = if (farKm > 150) {
            "Liczę trasę… $sec s (daleki cel — nawet pół minuty)"
        } else "Jeszcze liczę… $sec s"
        result.text = tekst
        showTrackStatus(tekst)
        delay(2000)
    }
}
