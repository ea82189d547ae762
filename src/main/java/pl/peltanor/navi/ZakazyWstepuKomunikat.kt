/*
 * Checks a route against BDL forest data: it samples the points, posts them as an Esri polyline to
 * find the forest ranges the route crosses, then downloads the entry bans and builds a message
 * from their overlap. It returns null after a failed reply, when no range is crossed, or on any
 * exception.
 */
package pl.peltanor.navi

import android.content.Context
import java.util.concurrent.TimeUnit
import kotlin.math.max
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import pl.peltanor.navi.nav.ZakazyWstepu

/**
 * Sprawdzenie zakazów wstępu (BDL) na trasie: leśnictwa przecinane przez trasę → aktywne zakazy → komunikat (lub null).
 */
internal suspend fun Context.zakazyWstepuKomunikat(linia: List<DoubleArray>): String? = try {
    // przerzedzenie linii trasy (ostatni punkt zawsze zostaje)
    val step = max(1, linia.size / 400)
    // Keeps 400 to 800 samples: with 1000 points step is 2, giving indices 0, 2, …, 998 plus 999.
    val probki = linia.filterIndexed { i, _ -> i % step == 0 || i == linia.size - 1 }
    // Each point is written as [it[0],it[1]] in an Esri JSON path, which reads x (longitude)
    // before y.
    val path = probki.joinToString(",") { "[${it[0]},${it[1]}]" }
    val geom = """{"paths":[[$path]],"spatialReference":{"wkid":4326}}"""
    val client = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS).readTimeout(15, TimeUnit.SECONDS).build()
    val form = FormBody.Builder()
        .add("where", "1=1").add("geometry", geom).add("geometryType", "esriGeometryPolyline")
        .add("inSR", "4326").add("spatialRel", "esriSpatialRelIntersects")
        .add("outFields", "adress_forest,forest_range_name,inspectorate_name")
        .add("returnGeometry", "false").add("f", "geojson").build()
    // A reply without success makes the whole check return null, and use closes the response
    // either way.
    val lesa = client.newCall(Request.Builder().url(Prefs.bdlUrl(this, Prefs.KEY_BDL_LESNICTWA, Prefs.DEF_BDL_LESNICTWA)).header("Referer", "https://www.bdl.lasy.gov.pl/")
        .post(form).build()).execute().use { if (!it.isSuccessful) null else ZakazyWstepu.parsujLesnictwa(it.body?.string().orEmpty()) }
        ?: return null
    if (lesa.isEmpty()) return null
    // The ban list is only fetched after at least one crossed forest range has been found.
    val zakazy = client.newCall(Request.Builder().url(Prefs.bdlUrl(this, Prefs.KEY_BDL_ZAKAZY, Prefs.DEF_BDL_ZAKAZY)).build()).execute()
        .use { if (!it.isSuccessful) null else ZakazyWstepu.parsujZakazy(it.body?.string().orEmpty()) } ?: return null
    ZakazyWstepu.komunikat(ZakazyWstepu.naTrasie(zakazy, lesa))
} catch (_: Exception) { null }
