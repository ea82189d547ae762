package pl.peltanor.navi

import android.os.SystemClock
import kotlinx.coroutines.delay

/**
 * Licznik czasu „Dopasowuję ślad do dróg… N s” (korutyna; tick 1 s).
 */
internal suspend fun MainActivity.pinTrackTicker(t0: Long) {
  // This loop never ends, so it stops only when its coroutine is cancelled. delay is the
  // cancellation point.
  while (true) {
    // Shows whole elapsed seconds, for example 2500 ms gives 2.
    val s: Long = (SystemClock.elapsedRealtime() - t0) / 1000
    showTrackStatus("Dopasowuję ślad do dróg… $s s")
    delay(1000)
  }
}
