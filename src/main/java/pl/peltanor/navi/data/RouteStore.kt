/*
 * Keeps each route as its own JSON file in a routes folder, named by the route id. save writes
 * through toJson, list and delete work on those files, and read must match the keys toJson writes:
 * name, createdAt, biasPct, points.
 */
package pl.peltanor.navi.data

import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import pl.peltanor.navi.Prefs

class RouteStore(filesDir: File) {
    private val dir = File(filesDir, "routes").apply { mkdirs() }

    /**
     * Files that fail to parse are skipped; the rest come newest first by createdAt.
     */
    fun list(): List<SavedRoute> =
        (dir.listFiles { f -> f.extension == "json" } ?: emptyArray())
            .mapNotNull { runCatching { read(it) }.getOrNull() }
            .sortedByDescending { it.createdAt }

    fun save(name: String, points: List<DoubleArray>, biasPct: Int): SavedRoute {
        val r = SavedRoute(System.currentTimeMillis().toString(), name, System.currentTimeMillis(), points, biasPct)
        File(dir, "${r.id}.json").writeText(toJson(r))
        return r
    }

    fun delete(id: String) { File(dir, "$id.json").delete() }

    private fun toJson(r: SavedRoute): String {
        val pts = JSONArray()
        r.points.forEach { pts.put(JSONArray().put(it[0]).put(it[1])) }
        return JSONObject().apply {
            put("name", r.name); put("createdAt", r.createdAt); put("biasPct", r.biasPct); put("points", pts)
        }.toString()
    }

    private fun read(f: File): SavedRoute {
        val o = JSONObject(f.readText())
        val pts = o.getJSONArray("points").let { a ->
            (0 until a.length()).map { i -> val p = a.getJSONArray(i); doubleArrayOf(p.getDouble(0), p.getDouble(1)) }
        }
        // The id is not stored in the JSON but taken from the file name; a missing biasPct falls
        // back to Prefs.DEF_BIAS.
        return SavedRoute(f.nameWithoutExtension, o.getString("name"), o.getLong("createdAt"), pts, o.optInt("biasPct", Prefs.DEF_BIAS))
    }
}
