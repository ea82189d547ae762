/*
 * Chains an uncaught-exception handler that writes a plain-text crash report into a crash folder
 * under the app's files directory, then hands the exception to whatever handler was set before.
 * The folder is pruned to the newest MAX_PLIKOW files on each write. Later the app can pick the
 * newest non-empty report, read it, post it as UTF-8 text to the configured server, and clear the
 * folder. Reports exist only for crashes that happen after install has run.
 */
package pl.peltanor.navi.nav

import android.app.Application
import android.content.Context
import android.os.Build
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import pl.peltanor.navi.BuildConfig
import pl.peltanor.navi.Prefs
import pl.peltanor.navi.ui.Ekran

/**
 * Raportowanie awarii: przy nieprzechwyconym wyjątku zapisuje raport do plików
 * lokalnych, a na żądanie wysyła go do serwera.
 */
object CrashReporter {
    private const val KATALOG = "crash"
    private const val MAX_PLIKOW = 5

    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    fun install(app: Application) {
        // Captured before replacing it so the prior handler, if any, still runs after the report
        // is written.
        val poprzedni = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            // Błąd zapisu nie może przerwać przekazania wyjątku dalej.
            runCatching { zapisz(app, t, e) }
            poprzedni?.uncaughtException(t, e)
        }
    }

    private fun katalog(ctx: Context) = File(ctx.filesDir, KATALOG)

    private fun zapisz(ctx: Context, watek: Thread, blad: Throwable) {
        val dir = katalog(ctx)
        dir.mkdirs()
        // Renders the full trace with its causes, exactly as printStackTrace prints it.
        val ślad = StringWriter().also { blad.printStackTrace(PrintWriter(it)) }.toString()
        val kiedy = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).format(Date())
        val raport = buildString {
            append("ADVTRIP ${BuildConfig.VERSION_NAME} (kod ${BuildConfig.VERSION_CODE}), wariant ${BuildConfig.FLAVOR}\n")
            append("Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT}), ${Build.MANUFACTURER} ${Build.MODEL}\n")
            append(Ekran.opis(ctx)).append('\n')
            append("Wątek: ${watek.name}\n")
            append("Czas awarii: $kiedy\n\n")
            append(ślad)
        }
        // The millisecond timestamp in the name keeps reports apart; pruning below orders them by
        // modification time.
        File(dir, "crash-${System.currentTimeMillis()}.txt").writeText(raport)
        // Nie zbieramy w nieskończoność — zostawiamy MAX_PLIKOW najnowszych.
        dir.listFiles()?.sortedByDescending { it.lastModified() }?.drop(MAX_PLIKOW)?.forEach { it.delete() }
    }

    /** Najnowszy czekający raport albo null. */
    fun oczekujacy(ctx: Context): File? =
        katalog(ctx).listFiles()?.filter { it.isFile && it.length() > 0 }?.maxByOrNull { it.lastModified() }

    /**
     * Returns an empty string when reading fails, so wyslij then posts an empty body instead of
     * throwing.
     */
    fun tresc(plik: File): String = try {
        plik.readText()
    } catch (_: Exception) {
        ""
    }

    /** Usuwa WSZYSTKIE raporty. */
    fun wyczysc(ctx: Context) {
        katalog(ctx).listFiles()?.forEach { it.delete() }
    }

    /**
     * Runs the blocking upload on the IO dispatcher so callers on the main thread are not blocked.
     */
    suspend fun wyslijAsync(ctx: Context, plik: File): Boolean = withContext(Dispatchers.IO) {
        wyslij(ctx, plik)
    }

    /**
     * Plain concatenation, so the stored server URL must end with a slash. Any exception, such as
     * a malformed URL or a network failure, yields false.
     */
    fun wyslij(ctx: Context, plik: File): Boolean = try {
        val req = Request.Builder()
            .url(Prefs.serverUrl(ctx) + "api/crash.php")
            .post(tresc(plik).toRequestBody("text/plain; charset=utf-8".toMediaType()))
            .build()
        // use closes the response; only a 2xx status counts as success.
        client.newCall(req).execute().use { it.isSuccessful }
    } catch (_: Exception) {
        false
    }
}
