package pl.peltanor.navi.data

import org.json.JSONArray
import org.json.JSONObject

/**
 * Czysta logika scalania miejsc przy synchronizacji (bez Android SDK). Reguły:
 *  - wersja z `zmienione` zastępuje lokalną o tym samym id,
 *  - miejsca o id z `usuniete` są pomijane w obu zbiorach,
 *  - nowe id z `zmienione` trafiają na koniec, po lokalnych.
 */
object SynchronizacjaMiejsc {

    fun scal(lokalne: JSONArray, zmienione: JSONArray, usuniete: Collection<String>): JSONArray {
        val del = usuniete.toHashSet()
        val incoming = LinkedHashMap<String, JSONObject>()
        for (i in 0 until zmienione.length()) {
            val m = zmienione.optJSONObject(i) ?: continue
            val id = m.optString("id")
            // An entry with no id is dropped, and for a repeated id the last entry wins while
            // keeping the position of its first occurrence.
            if (id.isNotEmpty() && id !in del) incoming[id] = m
        }
        val out = JSONArray()
        for (i in 0 until lokalne.length()) {
            val m = lokalne.optJSONObject(i) ?: continue
            val id = m.optString("id")
            // Deletion beats a change for the same id.
            if (id in del) continue
            // remove() makes sure a matched change is not appended again as a new place.
            out.put(incoming.remove(id) ?: m) // zmiana wygrywa; nietknięte zostaje
        }
        for (m in incoming.values) out.put(m) // nowe id, których nie było lokalnie
        return out
    }

    /** Czy wynik ma oczekiwaną liczbę miejsc (oczekiwaneMiejsc ≤ 0 — bez sprawdzania). */
    fun zgadzaSie(wynik: JSONArray, oczekiwaneMiejsc: Int): Boolean =
        oczekiwaneMiejsc <= 0 || wynik.length() == oczekiwaneMiejsc
}
