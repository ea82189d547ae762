package pl.peltanor.navi.nav

import android.location.Location

/** Wspólny stan nawigacji: ostatni fix GPS (ustawia MainActivity, czytają ekrany auta). */
object NavState {
    /**
     * Volatile, so car screens see the latest fix written on another thread without locking.
     */
    @Volatile var location: Location? = null
}
