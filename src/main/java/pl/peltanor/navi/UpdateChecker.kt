/*
 * Checks a server for a newer app version and downloads its APK. Both calls share one OkHttpClient
 * (10 s connect, 120 s read timeout), build URLs by appending paths to `Prefs.serverUrl`, and run
 * on the IO dispatcher. `check` reads version.json and compares its `versionCode` with the
 * installed one. `downloadApk` streams the APK into a fixed file and reports its progress in
 * percent.
 */
package pl.peltanor.navi

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * Sprawdza aktualizację na serwerze i pobiera APK.
 * pobierz/version.json: {"versionCode": N, "versionName": "X"}
 * pobierz/advtrip.apk : plik aktualizacji.
 */
object UpdateChecker {

    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .build()

    data class Update(val versionCode: Long, val versionName: String)

    @Suppress("DEPRECATION")
    private fun installedVersionCode(ctx: Context): Long =
        ctx.packageManager.getPackageInfo(ctx.packageName, 0).longVersionCode

    /** Zwraca Update gdy serwer ma nowszy versionCode, inaczej null (także na błędach sieci). */
    suspend fun check(ctx: Context): Update? = withContext(Dispatchers.IO) {
        try {
            // The path is appended directly, so the server URL must end with a slash.
            val req = Request.Builder().url(Prefs.serverUrl(ctx) + "pobierz/version.json").build()
            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return@withContext null
                // A missing body gives null; a body that is not JSON throws, and the catch below
                // turns that into null.
                val json = JSONObject(resp.body?.string() ?: return@withContext null)
                // A missing versionCode reads as 0, so it cannot exceed a positive installed code.
                val remote = json.optLong("versionCode", 0)
                if (remote > installedVersionCode(ctx))
                    Update(remote, json.optString("versionName", "?"))
                else null
            }
        } catch (_: Exception) { null }     // błąd sieci lub odpowiedzi — brak aktualizacji
    }

    /** Pobiera APK do katalogu "apk" w getExternalFilesDir(null) blokami po 64 KB, raportuje % przy każdej zmianie. Zwraca pobrany plik. */
    suspend fun downloadApk(ctx: Context, onProgress: (Int) -> Unit): File = withContext(Dispatchers.IO) {
        val dir = File(ctx.getExternalFilesDir(null), "apk").apply { mkdirs() }
        // Each download writes to the same file name, and opening the output stream truncates any
        // earlier copy.
        val out = File(dir, "advtrip-update.apk")
        val req = Request.Builder().url(Prefs.serverUrl(ctx) + "pobierz/advtrip.apk").build()
        client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) throw IOException("HTTP ${resp.code}")
            val body = resp.body ?: throw IOException("Pusta odpowiedź")
            // A length of -1 (unknown) or 0 skips all progress reports.
            val total = body.contentLength()
            body.byteStream().use { input ->
                out.outputStream().use { output ->
                    val buf = ByteArray(65536)
                    var read: Long = 0
                    var lastPct = -1
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        output.write(buf, 0, n)
                        read += n
                        if (total > 0) {
                            // For example, 32768 bytes read of 65536 gives 50. `onProgress` is
                            // called only when the percent changes and runs on the IO thread.
                            val pct = (read * 100 / total).toInt()
                            if (pct != lastPct) { lastPct = pct; onProgress(pct) }
                        }
                    }
                }
            }
        }
        out
    }
}
