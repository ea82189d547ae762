package pl.peltanor.navi.data

import android.content.Context
import java.io.File
import java.text.Normalizer
import org.json.JSONArray

/** Offline indeks miejscowości regionu z `places-<id>.json` (tablica {name, lat, lon, kind}). */
class PlaceIndex(val places: List<Place>) {

    data class Place(val name: String, val lat: Double, val lon: Double, val kind: String)

    /**
     * Keys are normalized once, at the same index as places.
     */
    private val klucze = places.map { norm(it.name) }

    /** Miejscowości pasujące do [query] (bez wielkości liter i polskich znaków): najpierw dokładne, potem początek, potem fragment nazwy. */
    fun search(query: String, limit: Int = 8): List<Place> {
        val q = norm(query.trim())
        if (q.isEmpty()) return emptyList()
        return places.indices.mapNotNull { i ->
            val k = klucze[i]
            // Rank 0 is an exact match, 1 a prefix, 2 a fragment. Within a rank, shorter names
            // come first, so for "lodz" the name "Łódź" comes before "Łódź Kaliska".
            val ranga = when {
                k == q -> 0
                k.startsWith(q) -> 1
                k.contains(q) -> 2
                else -> return@mapNotNull null
            }
            Triple(ranga, k.length, places[i])
        }.sortedWith(compareBy({ it.first }, { it.second })).take(limit).map { it.third }
    }

    companion object {
        private val cache = HashMap<String, PlaceIndex>()

        /** Indeks regionu z filesDir (w pamięci); null, gdy plik nie jest pobrany. */
        @Synchronized
        fun forRegion(ctx: Context, regionId: String): PlaceIndex? =
            cache[regionId] ?: load(File(ctx.filesDir, "places-$regionId.json"))?.also { cache[regionId] = it }

        /** Po pobraniu albo usunięciu regionu indeks wczyta się od nowa. */
        @Synchronized
        fun zapomnij(regionId: String) { cache.remove(regionId) }

        /** Wczytuje indeks z pliku; null, gdy pliku brak lub jest błędny. */
        fun load(file: File): PlaceIndex? = try {
            val arr = JSONArray(file.readText())
            PlaceIndex((0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                // A missing kind becomes "". A missing name, lat or lon throws, and the whole file
                // is rejected as null.
                Place(o.getString("name"), o.getDouble("lat"), o.getDouble("lon"), o.optString("kind"))
            })
        } catch (_: Exception) { null }

        /** Małe litery bez znaków diakrytycznych („Łódź” → „lodz”). */
        fun norm(s: String): String =
            Normalizer.normalize(s.lowercase().replace('ł', 'l'), Normalizer.Form.NFD)
                .replace(Regex("\\p{Mn}+"), "")
    }
}
