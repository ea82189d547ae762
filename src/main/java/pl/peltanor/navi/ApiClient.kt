/*
 * Wraps the app's HTTP calls to the server's PHP endpoints under "api/" using one shared OkHttp
 * client, whose timeouts and Klient.naglowek interceptor apply to every request. Each suspend
 * function moves to Dispatchers.IO, builds a JSON or multipart request, runs it synchronously and
 * turns the response into a small result: a token pair, a region list, a nullable error string, a
 * Boolean or an HTTP code. Most endpoints after login send the token from Prefs as a Bearer
 * header, so login or register should have stored a token before they are called. Network and
 * parsing exceptions are caught in every function and mapped to a fixed fallback value instead of
 * being thrown.
 */
package pl.peltanor.navi

import android.content.Context
import android.util.Log
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import pl.peltanor.navi.data.Klient

object ApiClient {
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .addInterceptor(Klient.naglowek)
        .build()

    data class Auth(val token: String?, val email: String?, val error: String?)

    /**
     * No slash is inserted, so the stored server URL needs a trailing slash for paths like
     * ".../api/login.php" to form correctly.
     */
    private fun base(ctx: Context): String = Prefs.serverUrl(ctx) + "api/"

    suspend fun register(ctx: Context, email: String, pass: String) =
        auth(ctx, "register.php", email, pass)

    suspend fun login(ctx: Context, email: String, pass: String) =
        auth(ctx, "login.php", email, pass)

    /**
     * Register and login share this body; only the endpoint path differs.
     */
    private suspend fun auth(ctx: Context, path: String, email: String, pass: String): Auth =
        withContext(Dispatchers.IO) {
            try {
                val body = JSONObject().put("email", email).put("password", pass).toString()
                    .toRequestBody("application/json".toMediaType())
                val req = Request.Builder().url(base(ctx) + path).post(body).build()
                client.newCall(req).execute().use { resp ->
                    val json = runCatching { JSONObject(resp.body?.string() ?: "{}") }.getOrDefault(JSONObject())
                    // Success is judged only by the presence of "token", not by the HTTP status;
                    // "email" comes back as an empty string if the server omits it.
                    if (json.has("token")) {
                        Auth(json.getString("token"), json.optString("email"), null)
                    } else {
                        // The server's "error" text is preferred; otherwise the status is shown,
                        // e.g. a 500 with no error field gives "Błąd 500".
                        Auth(null, null, json.optString("error", "Błąd ${resp.code}"))
                    }
                }
            } catch (e: Exception) {
                Log.w("Navi", "logowanie", e)
                Auth(null, null, "Brak połączenia z internetem. Sprawdź sieć i spróbuj ponownie.")
            }
        }

    suspend fun regions(ctx: Context): RegionsResult = withContext(Dispatchers.IO) {
        try {
            val req = Request.Builder()
                .url(base(ctx) + "regions.php")
                .header("Authorization", "Bearer ${Prefs.token(ctx)}")
                .build()
            client.newCall(req).execute().use { resp ->
                if (resp.code == 401) return@withContext RegionsResult(unauthorized = true)
                val json = JSONObject(resp.body?.string() ?: "{}")
                // A missing "regions" array is treated as a server error and reported with the
                // status code.
                val arr = json.optJSONArray("regions")
                    ?: return@withContext RegionsResult(error = "Błąd serwera (HTTP ${resp.code})")
                val lite = json.optJSONObject("polandLite")
                // Without a "polandLite" object the size defaults to 0.
                val liteMB = lite?.optInt("sizeMB") ?: 0
                val out = (0 until arr.length()).map { i ->
                    val o = arr.getJSONObject(i)
                    // id, name, pmtiles and rd5 are read with the throwing getters, so one
                    // malformed region makes the outer catch return the connection error for the
                    // whole list.
                    val rd5Arr = o.getJSONArray("rd5")
                    RegionInfo(
                        id = o.getString("id"),
                        name = o.getString("name"),
                        pmtilesKey = o.getString("pmtiles"),
                        rd5Keys = (0 until rd5Arr.length()).map { j ->
                            val n = rd5Arr.getString(j)
                            // The extension is added only when missing: "mazowieckie" becomes
                            // "mazowieckie.rd5", while "mazowieckie.rd5" stays unchanged.
                            if (n.endsWith(".rd5")) n else "$n.rd5"
                        },
                        sizeMB = o.optInt("sizeMB"),
                        placesKey = o.optString("places").ifEmpty { null },
                        lasyKey = o.optString("lasy").ifEmpty { null },
                        lasyMetaKey = o.optString("lasyMeta").ifEmpty { null },
                        bbox = o.optJSONArray("bbox")?.takeIf { it.length() == 4 }
                            ?.let { a -> DoubleArray(4) { i -> a.getDouble(i) } },
                    )
                }
                RegionsResult(out, polandLiteMB = liteMB)
            }
        } catch (e: Exception) {
            Log.w("Navi", "lista regionów", e)
            RegionsResult(error = "Brak połączenia z internetem. Sprawdź sieć i spróbuj ponownie.")
        }
    }

    // Usunięcie konta — wymaga hasła jako potwierdzenia.
    // Zwraca null przy sukcesie, komunikat błędu w przeciwnym razie.
    suspend fun deleteAccount(ctx: Context, password: String): String? = withContext(Dispatchers.IO) {
        try {
            val body = JSONObject().put("password", password).toString()
                .toRequestBody("application/json".toMediaType())
            val req = Request.Builder()
                .url(base(ctx) + "account-delete.php")
                .header("Authorization", "Bearer ${Prefs.token(ctx)}")
                .post(body).build()
            client.newCall(req).execute().use { resp ->
                val json = try { JSONObject(resp.body?.string() ?: "{}") } catch (_: Exception) { JSONObject() }
                // Both a 2xx status and "ok": true are needed; a 200 without the flag still falls
                // to the error message.
                if (resp.isSuccessful && json.optBoolean("ok")) null
                else json.optString("error").ifEmpty { "Nie udało się usunąć konta (HTTP ${resp.code})" }
            }
        } catch (e: Exception) {
            Log.w("Navi", "usuwanie konta", e)
            "Brak połączenia z internetem. Sprawdź sieć i spróbuj ponownie."
        }
    }

    // Prośba o reset hasła. Zwraca komunikat do pokazania użytkownikowi
    // przy sukcesie/porażce serwera, null przy błędzie sieci.
    suspend fun requestPasswordReset(ctx: Context, email: String): String? =
        withContext(Dispatchers.IO) {
            try {
                val body = JSONObject().put("email", email).toString()
                    .toRequestBody("application/json".toMediaType())
                val req = Request.Builder()
                    .url(base(ctx) + "password-reset.php")
                    .post(body).build()
                client.newCall(req).execute().use { resp ->
                    val json = try { JSONObject(resp.body?.string() ?: "{}") } catch (_: Exception) { JSONObject() }
                    // The server's "message" wins over "error", and a fixed text is used if
                    // neither is present, so any completed HTTP exchange yields a non-null string.
                    json.optString("message").ifEmpty {
                        json.optString("error").ifEmpty { "Nie udało się wysłać wiadomości. Spróbuj później." }
                    }
                }
            } catch (e: Exception) {
                Log.w("Navi", "reset hasła", e)
                // Null here means the request itself failed, unlike the server-side failures
                // above, which return a message.
                null
            }
        }

    // adres pliku z serwera, z tokenem
    fun downloadUrl(ctx: Context, fileKey: String): String =
        base(ctx) + "download.php?f=" + fileKey + "&token=" + (Prefs.token(ctx) ?: "")

    // Zgłoszenie miejsca — POST /api/miejsce-zglos.php {appId, powod}.
    // true gdy serwer przyjął.
    suspend fun reportPlace(ctx: Context, appId: String, powod: String): Boolean =
        withContext(Dispatchers.IO) {
            try {
                val body = JSONObject().put("appId", appId).put("powod", powod).toString()
                    .toRequestBody("application/json".toMediaType())
                val req = Request.Builder()
                    .url(base(ctx) + "miejsce-zglos.php")
                    .header("Authorization", "Bearer ${Prefs.token(ctx)}")
                    .post(body).build()
                // Only the HTTP status decides the result; the response body is not read.
                client.newCall(req).execute().use { it.isSuccessful }
            } catch (e: Exception) {
                // Exceptions are swallowed without logging.
                false
            }
        }

    // Zgłoszenie miejsca — multipart: pola tekstowe + opcjonalne zdjęcie.
    // Zwraca kod HTTP (0 = brak połączenia) i ewentualny komunikat błędu serwera.
    data class SubmitResult(val code: Int, val error: String? = null)

    /**
     * meta supplies the text fields; missing ones are sent as empty strings.
     */
    suspend fun submitPlace(ctx: Context, stamp: Long, meta: JSONObject, photo: File?): SubmitResult =
        withContext(Dispatchers.IO) {
            try {
                val b = MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("stamp", stamp.toString())
                    .addFormDataPart("region", meta.optString("region"))
                    .addFormDataPart("kategoria", meta.optString("kategoria"))
                    .addFormDataPart("nazwa", meta.optString("nazwa"))
                    .addFormDataPart("opis", meta.optString("opis"))
                    .addFormDataPart("lat", meta.optDouble("lat").toString())
                    .addFormDataPart("lng", meta.optDouble("lng").toString())
                    .addFormDataPart("acc", meta.optInt("acc", -1).toString())
                // A photo file that no longer exists is skipped silently and the place is
                // submitted without an image.
                if (photo != null && photo.exists()) {
                    b.addFormDataPart("plik", "foto.jpg",
                        photo.asRequestBody("image/jpeg".toMediaType()))
                }
                val req = Request.Builder()
                    .url(base(ctx) + "miejsce.php")
                    .header("Authorization", "Bearer ${Prefs.token(ctx)}")
                    .post(b.build()).build()
                client.newCall(req).execute().use { resp ->
                    val err = if (resp.isSuccessful) null
                        else try { JSONObject(resp.body?.string() ?: "{}").optString("error").ifEmpty { "HTTP ${resp.code}" } }
                        catch (_: Exception) { "HTTP ${resp.code}" }
                    SubmitResult(resp.code, err)
                }
            } catch (e: Exception) {
                // Code 0 marks that no HTTP response was received; the exception message is passed
                // along as the error.
                SubmitResult(0, e.message)
            }
        }

    // Karta miejsca; null przy błędzie.
    suspend fun placeCard(ctx: Context, appId: String): JSONObject? =
        withContext(Dispatchers.IO) {
            try {
                val req = Request.Builder()
                    .url(base(ctx) + "miejsce-karta.php?app_id=" + appId)
                    .header("Authorization", "Bearer ${Prefs.token(ctx)}")
                    .build()
                client.newCall(req).execute().use { resp ->
                    if (!resp.isSuccessful) null
                    else JSONObject(resp.body?.string() ?: "{}").let { if (it.has("error")) null else it }
                }
            } catch (e: Exception) { null }
        }

    // Oddanie / zmiana oceny. Zwraca null przy sukcesie albo komunikat błędu.
    suspend fun ratePlace(ctx: Context, appId: String, ocena: Int, komentarz: String?): String? =
        withContext(Dispatchers.IO) {
            try {
                // When komentarz is null, org.json's put drops the key, so the request carries no
                // comment field at all.
                val body = JSONObject().put("app_id", appId).put("ocena", ocena)
                    .put("komentarz", komentarz).toString()
                    .toRequestBody("application/json".toMediaType())
                val req = Request.Builder()
                    .url(base(ctx) + "miejsce-ocena.php")
                    .header("Authorization", "Bearer ${Prefs.token(ctx)}")
                    .post(body).build()
                client.newCall(req).execute().use { resp ->
                    if (resp.isSuccessful) null
                    else JSONObject(resp.body?.string() ?: "{}").optString("error").ifEmpty { "HTTP ${resp.code}" }
                }
            } catch (e: Exception) { e.message ?: "Brak połączenia" }
        }

    // Propozycja edycji wybranych pól miejsca.
    suspend fun proposePlaceEdit(ctx: Context, appId: String, pola: Map<String, String>, komentarz: String?): String? =
        withContext(Dispatchers.IO) {
            try {
                // Each proposed field is copied into a nested "pola" object, so an empty map sends
                // an empty object.
                val p = JSONObject(); for ((k, v) in pola) p.put(k, v)
                val body = JSONObject().put("app_id", appId).put("pola", p)
                    .put("komentarz", komentarz).toString()
                    .toRequestBody("application/json".toMediaType())
                // This JSON request and proposePlacePhoto's multipart request go to the same
                // endpoint; the content type distinguishes them.
                client.newCall(Request.Builder()
                    .url(base(ctx) + "miejsce-propozycja.php")
                    .header("Authorization", "Bearer ${Prefs.token(ctx)}")
                    .post(body).build()).execute().use { resp ->
                    if (resp.isSuccessful) null
                    else JSONObject(resp.body?.string() ?: "{}").optString("error").ifEmpty { "HTTP ${resp.code}" }
                }
            } catch (e: Exception) { e.message ?: "Brak połączenia" }
        }

    // Propozycja zdjęcia miejsca — multipart: app_id + komentarz
    // + plik(image/jpeg).
    suspend fun proposePlacePhoto(ctx: Context, appId: String, photo: File, komentarz: String): String? =
        withContext(Dispatchers.IO) {
            try {
                // Unlike submitPlace, the file is attached without checking that it exists; a
                // missing file surfaces as an exception message.
                val b = MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("app_id", appId)
                    .addFormDataPart("komentarz", komentarz)
                    .addFormDataPart("plik", "foto.jpg",
                        photo.asRequestBody("image/jpeg".toMediaType()))
                val req = Request.Builder()
                    .url(base(ctx) + "miejsce-propozycja.php")
                    .header("Authorization", "Bearer ${Prefs.token(ctx)}")
                    .post(b.build()).build()
                client.newCall(req).execute().use { resp ->
                    if (resp.isSuccessful) null
                    else JSONObject(resp.body?.string() ?: "{}").optString("error").ifEmpty { "HTTP ${resp.code}" }
                }
            } catch (e: Exception) { e.message ?: "Brak połączenia" }
        }

    // Synchronizacja ocen — zwraca true przy sukcesie.
    suspend fun syncRatings(ctx: Context, payload: String): Boolean = withContext(Dispatchers.IO) {
        try {
            // The payload string is posted unchanged, so the caller must already have serialised
            // it as JSON.
            val req = Request.Builder()
                .url(base(ctx) + "ratings.php")
                .header("Authorization", "Bearer ${Prefs.token(ctx)}")
                .post(payload.toRequestBody("application/json".toMediaType())).build()
            client.newCall(req).execute().use { it.isSuccessful }
        } catch (e: Exception) { false }
    }
}
