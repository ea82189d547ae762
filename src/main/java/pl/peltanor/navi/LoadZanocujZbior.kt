package pl.peltanor.navi

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pl.peltanor.navi.nav.Zanocuj

/** Wczytuje zbiór „Zanocuj” z assets; przy błędzie zwraca pusty zbiór. */
suspend fun MainActivity.loadZanocujZbior(): Zanocuj.Zbior = withContext(Dispatchers.IO) {
    try {
        assets.open("zanocuj.json").bufferedReader().use { Zanocuj.wczytaj(it.readText()) }
    } catch (e: Exception) {
        Log.w("NaviUI", "Zanocuj: nie wczytano — ${e.message}")
        Zanocuj.PUSTY
    }
}
