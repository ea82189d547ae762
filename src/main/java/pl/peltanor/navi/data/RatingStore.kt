/*
 * Keeps location ratings as JSON arrays, one file per calendar day under a ratings directory. add
 * appends to today's file by reading the whole array and rewriting it. delete works the same way
 * on a chosen day file. list turns a file back into Rating objects through fromJson, and the other
 * readers build on list. label, allAsJson and toGpx produce a display label, a combined JSON
 * export and a GPX export.
 */
package pl.peltanor.navi.data

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Oceny w plikach dziennych `files/ratings/oceny-YYYY-MM-DD.json`.
 */
class RatingStore(filesDir: File) {
    /**
     * The directory is created when the store is constructed, so later writes can assume it
     * exists.
     */
    private val dir = File(filesDir, "ratings").apply { mkdirs() }
    private val dayFmt = SimpleDateFormat("yyyy-MM-dd", Locale.ROOT)

    /**
     * The day comes from the current time in the default time zone, so a rating made just after
     * midnight goes into the next day's file.
     */
    fun todayFile(): File = File(dir, "oceny-${dayFmt.format(Date())}.json")
    /**
     * The names hold zero-padded year-month-day dates, so a descending name sort puts the newest
     * day first. A null listing becomes an empty list.
     */
    fun files(): List<File> =
        (dir.listFiles { f -> f.extension == "json" } ?: emptyArray())
            .sortedByDescending { it.name }

    fun add(r: Rating) {
        val f = todayFile()
        // If today's file holds invalid JSON, the JSONArray constructor throws and the new rating
        // is not written.
        val arr = if (f.exists()) JSONArray(f.readText()) else JSONArray()
        arr.put(toJson(r))
        f.writeText(arr.toString())
    }

    /**
     * Any exception gives an empty list. This covers a missing file, bad JSON, or one record
     * without lat, lon, type or createdAt, so one bad record hides the whole file.
     */
    fun list(f: File): List<Rating> = try {
        val arr = JSONArray(f.readText())
        (0 until arr.length()).map { fromJson(arr.getJSONObject(it)) }
    } catch (e: Exception) {
        emptyList()
    }

    /** Usuwa ocenę o danym `createdAt` z pliku dziennego; pusty plik jest kasowany. */
    fun delete(f: File, createdAt: Long) {
        val all = list(f)
        // An unreadable file yields an empty list from list(); it is left as it is, with the
        // other ratings of that day.
        if (all.isEmpty()) return
        // Every rating with a matching createdAt is removed, including duplicates.
        val kept = all.filterNot { it.createdAt == createdAt }
        if (kept.isEmpty()) f.delete() else {
            val arr = JSONArray()
            kept.forEach { arr.put(toJson(it)) }
            f.writeText(arr.toString())
        }
    }

    /** Kasuje plik ocen. */
    fun deleteFile(f: File) {
        f.delete()
    }

    /** Wszystkie oceny ze wszystkich plików jako jedna tablica rekordów. */
    fun allAsJson(): JSONArray {
        val out = JSONArray()
        // Records come out newest file first, in file order, and unreadable files add nothing.
        for (f in files()) for (r in list(f)) out.put(toJson(r))
        return out
    }

    fun label(f: File): String {
        // A date of three dash-separated parts Y-M-D is shown as D.M.Y. Any other name is shown
        // unchanged.
        val d = f.nameWithoutExtension.removePrefix("oceny-")
            .split("-").let { if (it.size == 3) "${it[2]}.${it[1]}.${it[0]}" else f.nameWithoutExtension }
        val n = list(f).size
        return "oceny $d · $n pkt"
    }

    /** GPX z waypointami ocenionych punktów. */
    fun toGpx(f: File): String {
        val sb = StringBuilder()
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
        sb.append("<gpx version=\"1.1\" creator=\"ADVTRIP Moto-Adventure\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n")
        val tf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT)
        for (r in list(f)) {
            // For example, type "x" with score 7 becomes "x 7/10".
            val name = if (r.score != null) "${r.type} ${r.score}/10" else r.type
            val desc = buildString {
                append("czas: ").append(tf.format(Date(r.createdAt)))
                append(" | predkosc: ").append(r.speedKmh).append(" km/h")
                append(" | dokladnosc: ").append(r.accuracyM).append(" m")
                r.segCls?.let { append(" | klasa: $it") }
                r.segLengthM?.let { append(" | odcinek: ${it.toInt()} m") }
                // Locale.ROOT keeps a dot as the separator, so 12.345 becomes "12.3".
                r.segKmFromStart?.let { append(" | od startu: %.1f km".format(Locale.ROOT, it)) }
                r.tags?.let { t -> append(" | ").append(t.entries.joinToString(" ") { "${it.key}=${it.value}" }) }
                if (r.note != null) append(" | ").append(r.note)
            }
            sb.append("  <wpt lat=\"${r.lat}\" lon=\"${r.lon}\"><name>${esc(name)}</name><desc>${esc(desc)}</desc></wpt>\n")
        }
        sb.append("</gpx>\n")
        return sb.toString()
    }

    /**
     * The ampersand is replaced first so the entities added afterwards are not escaped again.
     */
    private fun esc(s: String) =
        s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

    /**
     * Null optional fields are left out, and fromJson's has checks turn a missing key back into
     * null.
     */
    private fun toJson(r: Rating) = JSONObject().apply {
        put("lat", r.lat); put("lon", r.lon); put("type", r.type)
        r.score?.let { put("score", it) }
        put("createdAt", r.createdAt)
        r.tags?.let { t -> put("tags", JSONObject().apply { t.forEach { (k, v) -> put(k, v) } }) }
        r.segLengthM?.let { put("segLengthM", it) }
        r.segKmFromStart?.let { put("segKmFromStart", it) }
        r.segWarn?.let { put("segWarn", it) }
        r.segCls?.let { put("segCls", it) }
        put("speedKmh", r.speedKmh)
        put("accuracyM", r.accuracyM)
        r.note?.let { put("note", it) }
    }

    /**
     * speedKmh and accuracyM default to 0 when missing, and an empty segCls or note is read back
     * as null.
     */
    private fun fromJson(o: JSONObject): Rating {
        val tagsObj = o.optJSONObject("tags")
        return Rating(
            lat = o.getDouble("lat"), lon = o.getDouble("lon"),
            type = o.getString("type"),
            score = if (o.has("score")) o.getInt("score") else null,
            createdAt = o.getLong("createdAt"),
            tags = tagsObj?.let { t -> mutableMapOf<String, String>().apply { t.keys().forEach { k -> put(k, t.getString(k)) } } },
            segLengthM = if (o.has("segLengthM")) o.getDouble("segLengthM") else null,
            segKmFromStart = if (o.has("segKmFromStart")) o.getDouble("segKmFromStart") else null,
            segWarn = if (o.has("segWarn")) o.getBoolean("segWarn") else null,
            segCls = o.optString("segCls").takeIf { it.isNotEmpty() },
            speedKmh = o.optInt("speedKmh"),
            accuracyM = o.optInt("accuracyM"),
            note = o.optString("note").takeIf { it.isNotEmpty() },
        )
    }
}
