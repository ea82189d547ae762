package pl.peltanor.navi

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Liczy tekst zakazów wstępu dla linii trasy i pokazuje go, jeśli trasa się w międzyczasie nie zmieniła. */
suspend fun MainActivity.sprawdzZakazyWstepuTekst(podpis: String, linia: List<DoubleArray>) {
    val tekst = withContext(Dispatchers.IO) { zakazyTekstLinia(linia) }
    // Drops a stale result, since the route may change while the text is computed on IO.
    if (podpis == zakazyDlaTrasy) {
        zakazyTekst = tekst
        updateRouteSummary()
    }
}
