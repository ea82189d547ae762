/*
 * Looks up addresses on the configured server and reports whether the device is online. search
 * trims the query, builds a GET URL carrying the stored bearer token, runs it on the IO dispatcher
 * through one shared OkHttp client, and maps the JSON array reply to places tagged "adres". A
 * short query, a missing token, a failed response and any exception all end in an empty list
 * rather than an error.
 */
package pl.peltanor.navi.data

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

import java.net.URLEncoder
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONArray

import pl.peltanor.navi.Prefs

/** Wyszukiwanie adresów przez serwer (api/geocode.php). */
object Geocoder {
    /**
     * One client is shared by every search, with an 8 s connect limit and a 20 s read limit.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    /** Czy aktywna sieć ma dostęp do internetu i jest zweryfikowana. */
    fun isOnline(ctx: Context): Boolean {
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        val net = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(net) ?: return false
        // Both capabilities are required, so a network that claims internet access but has not
        // passed validation, such as a captive portal, returns false.
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

    /**
     * [near] — opcjonalny punkt przekazywany serwerowi jako lat/lon.
     * Przy krótkim zapytaniu, braku tokenu lub błędzie zwraca pustą listę.
     */
    suspend fun search(
        ctx: Context,
        query: String,
        near: Pair<Double, Double>? = null,
    ): List<PlaceIndex.Place> = withContext(Dispatchers.IO) {
        val q = query.trim()
        // A query of one or two characters after trimming, for example "  ab ", returns empty
        // without any network call.
        if (q.length < 3) return@withContext emptyList()
        val token = Prefs.token(ctx) ?: return@withContext emptyList()
        try {
            val url = buildString {
                append(Prefs.serverUrl(ctx)).append("api/geocode.php")
                append("?q=").append(URLEncoder.encode(q, "UTF-8"))
                append("&limit=8")
                if (near != null) append("&lat=").append(near.first).append("&lon=").append(near.second)
            }
            client.newCall(
                Request.Builder().url(url).header("Authorization", "Bearer $token").build()
            ).execute().use { resp ->
                if (!resp.isSuccessful) return@withContext emptyList()
                // A missing body parses as an empty array. A malformed entry throws, and the catch
                // below drops the whole result.
                val arr = JSONArray(resp.body?.string() ?: "[]")
                (0 until arr.length()).map { i ->
                    val o = arr.getJSONObject(i)
                    PlaceIndex.Place(
                        o.getString("name"), o.getDouble("lat"), o.getDouble("lon"), "adres",
                    )
                }
            }
        } catch (_: Exception) { emptyList() }
    }
}
