/*
 * Parses a JSON list of named polygon areas, finds which area contains a lon/lat point, writes the
 * areas out as GeoJSON, and extracts attribution by plain text search. Each Obszar precomputes a
 * bounding box to reject points before ray casting, and any parse failure yields the shared empty
 * PUSTY.
 */
package pl.peltanor.navi.nav

import org.json.JSONObject

object Zanocuj {
    /**
     * Points are [lon, lat] pairs and must be non-empty, as minOf throws otherwise; wczytaj only
     * builds rings of four or more.
     */
    class Obszar(
        val nazwa: String, val link: String, val punkty: List<DoubleArray>
    ) {
        val minLon = punkty.minOf { it[0] }
        val maxLon = punkty.maxOf { it[0] }
        val minLat = punkty.minOf { it[1] }
        val maxLat = punkty.maxOf { it[1] }

        // Bounding-box check first, then ray casting over the polygon ring.
        fun zawiera(lon: Double, lat: Double): Boolean {
            if (lon < minLon || lon > maxLon || lat < minLat || lat > maxLat) return false
            var z = false
            // j trails i, starting from the last point, so the closing edge from last back to
            // first is tested too.
            var j = punkty.size - 1
            for (i in punkty.indices) {
                val (xi, yi) = punkty[i]
                val (xj, yj) = punkty[j]
                // An edge counts only if it straddles lat, which also keeps yj - yi from being
                // zero. For square (0,0),(1,0),(1,1),(0,1) and point (0.5,0.5), only the x=1 edge
                // crosses to the right, one flip, so inside.
                if ((yi > lat) != (yj > lat) && lon < (xj - xi) * (lat - yi) / (yj - yi) + xi) z = !z
                j = i
            }
            return z
        }
    }

    class Zbior(val obszary: List<Obszar>, val zrodlo: String, val pozyskano: String) {
        /**
         * Overlapping areas resolve to the earliest one in list order.
         */
        fun wObszarze(lon: Double, lat: Double): Obszar? = obszary.firstOrNull { it.zawiera(lon, lat) }
        fun atrybucja(): String = "$zrodlo (pobrano $pozyskano)"
    }

    val PUSTY = Zbior(emptyList(), "", "")

    fun wczytaj(json: String): Zbior {
        return try {
            val root = JSONObject(json)
            val arr = root.optJSONArray("obszary") ?: return PUSTY
            val obszary = ArrayList<Obszar>(arr.length())
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val ringArr = o.optJSONArray("r") ?: continue
                // Rings need four entries here and, after malformed points are skipped, again at
                // the size check below.
                if (ringArr.length() < 4) continue
                val ring = ArrayList<DoubleArray>(ringArr.length())
                for (j in 0 until ringArr.length()) {
                    val p = ringArr.optJSONArray(j) ?: continue
                    if (p.length() < 2) continue
                    ring.add(doubleArrayOf(p.optDouble(0), p.optDouble(1)))
                }
                if (ring.size < 4) continue
                obszary.add(Obszar(o.optString("n", "Zanocuj w lesie"), o.optString("l", ""), ring))
            }
            Zbior(obszary, root.optString("zrodlo", ""), root.optString("pozyskano", ""))
        } catch (e: Exception) {
            PUSTY
        }
    }

    fun Zbior.geoJson(): String {
        val sb = StringBuilder(1 shl 20).append("""{"type":"FeatureCollection","features":[""")
        obszary.forEachIndexed { idx, o ->
            if (idx > 0) sb.append(',')
            sb.append("""{"type":"Feature","properties":{"n":""")
                .append(JSONObject.quote(o.nazwa))
                .append(""","l":""").append(JSONObject.quote(o.link))
                .append("""},"geometry":{"type":"Polygon","coordinates":[[""")
            o.punkty.forEachIndexed { i, (x, y) ->
                if (i > 0) sb.append(',')
                sb.append('[').append(x).append(',').append(y).append(']')
            }
            // GeoJSON rings must be closed.
            val first = o.punkty.first(); val last = o.punkty.last()
            // Appends the first point when the ring is open, so a four-point ring from wczytaj
            // gains a fifth coordinate.
            if (first[0] != last[0] || first[1] != last[1]) sb.append(",[").append(first[0]).append(',').append(first[1]).append(']')
            sb.append("]]}}")
        }
        sb.append("]}")
        return sb.toString()
    }

    private fun metryczkaPole(tekst: String, klucz: String): String? {
        val wzorzec = "\"$klucz\":\""
        val s = tekst.indexOf(wzorzec); if (s < 0) return null
        // The value ends at the next double quote, and no space may follow the colon, since the
        // pattern is matched literally.
        val e = tekst.indexOf('"', s + wzorzec.length); if (e < 0) return null
        return tekst.substring(s + wzorzec.length, e)
    }

    fun metryczka(prefiks: String): String? {
        val zrodlo = metryczkaPole(prefiks, "zrodlo") ?: return null
        val pozyskano = metryczkaPole(prefiks, "pozyskano")
        // Uses the same format as atrybucja, but a missing or blank date gives the bare source.
        return if (!pozyskano.isNullOrBlank()) "$zrodlo (pobrano $pozyskano)" else zrodlo
    }
}
