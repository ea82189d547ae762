package pl.peltanor.navi.nav

import org.json.JSONObject

/**
 * Zakazy wstępu do lasu (BDL LP), sklejane z leśnictwami po adresie leśnictwa
 * (forestRangeAddress w zakazach, adress_forest w leśnictwach).
 */
object ZakazyWstepu {

    const val URL_ZAKAZY =
        "https://zakazywstepu.bdl.lasy.gov.pl/zakazy/Home/GetProhibitionsForForestRangesAndCompartments"

    /** Wyciąga adresy leśnictw objętych zakazem. */
    fun parsujZakazy(json: String): Set<String> {
        try {
            // Malformed JSON or a missing "data" array yields an empty set rather than an error.
            val data = JSONObject(json).optJSONArray("data") ?: return emptySet()
            val out = HashSet<String>(data.length())
            for (i in 0 until data.length()) {
                val o = data.optJSONObject(i) ?: continue
                val a = o.optString("forestRangeAddress").trim()
                if (a.isNotEmpty()) out.add(a)
            }
            return out
        } catch (_: Exception) { return emptySet() }
    }

    class Lesnictwo(val adres: String, val lesnictwo: String, val nadlesnictwo: String) {
        /** Czytelna etykieta do komunikatu/okna. */
        fun opis(): String =
            buildString {
                // Without a range name, the address stands in, with a lowercase prefix.
                if (lesnictwo.isBlank()) append("leśnictwo ").append(adres)
                else append("Leśnictwo ").append(lesnictwo)
                if (nadlesnictwo.isNotBlank()) append(" (Nadleśnictwo $nadlesnictwo)")
            }
    }

    /** Parsuje listę obiektów "features" (pola w "properties" lub "attributes")
     *  -> metadane leśnictw, bez powtórzeń adresu. */
    fun parsujLesnictwa(json: String): List<Lesnictwo> {
        try {
            val feats = JSONObject(json).optJSONArray("features") ?: return emptyList()
            val seen = HashSet<String>()
            val out = ArrayList<Lesnictwo>()
            for (i in 0 until feats.length()) {
                // Fields are read from "properties", falling back to "attributes" when that object
                // is absent.
                val p = feats.optJSONObject(i)?.optJSONObject("properties")
                    ?: feats.optJSONObject(i)?.optJSONObject("attributes") ?: continue
                val a = p.optString("adress_forest").trim()
                // seen.add returns false for an address already taken, so only the first feature
                // per address is kept.
                if (a.isEmpty() || !seen.add(a)) continue
                out.add(Lesnictwo(a, p.optString("forest_range_name").trim(),
                                  p.optString("inspectorate_name").trim()))
            }
            return out
        } catch (_: Exception) { return emptyList() }
    }

    /** Leśnictwa, których adres jest objęty zakazem (równy adresowi zakazu lub z nim i "-" na początku). */
    fun naTrasie(zakazy: Set<String>, lesnictwa: List<Lesnictwo>): List<Lesnictwo> {
        if (zakazy.isEmpty() || lesnictwa.isEmpty()) return emptyList()
        // A range matches a ban address exactly or as a prefix followed by "-"; plain string
        // prefixes without the dash do not match.
        return lesnictwa.filter { l ->
            zakazy.any { z -> l.adres == z || l.adres.startsWith("$z-") }
        }
    }

    /** Jeden zbiorczy komunikat; null, gdy brak dotkniętych leśnictw. */
    fun komunikat(dotkniete: List<Lesnictwo>): String? = when {
        dotkniete.isEmpty() -> null
        // A single range is named; two or more are only counted.
        dotkniete.size == 1 -> "⚠ zakaz wstępu: ${dotkniete[0].opis()}"
        else -> "⚠ zakaz wstępu w ${dotkniete.size} leśnictwach na trasie"
    }
}
