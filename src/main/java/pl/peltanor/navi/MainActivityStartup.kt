/*
 * Runs once at activity start and covers four startup tasks. It shows the setup wizard and the
 * onboarding on first runs, offers to send or delete a pending crash report, and, in builds with
 * self-update enabled, checks for a newer version. Accepting an update downloads the APK with a
 * progress dialog and hands it to the system installer via a FileProvider URI.
 */
package pl.peltanor.navi

import android.content.Intent
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import pl.peltanor.navi.nav.CrashReporter
import java.io.File

/** Start: kreator ustawień, potem poradnik (pierwsze uruchomienie), raport awarii, sprawdzenie aktualizacji. */
internal fun MainActivity.wireStartup() {
    // Onboarding waits for the wizard's completion callback, so the two never open at once; if the
    // wizard is already done, onboarding opens directly.
    if (!Prefs.setupWizardDone(this)) SetupWizard.show(this) { if (!Prefs.onboardingSeen(this)) showOnboarding() }
    else if (!Prefs.onboardingSeen(this)) showOnboarding()
    // A crash report is offered only when the setting allows it and a report file is pending.
    if (Prefs.crashAsk(this)) CrashReporter.oczekujacy(this)?.let { zapytajORaport(it) }
    // The check runs in a coroutine; a null result means no update, and nothing is shown.
    if (BuildConfig.SELF_UPDATE) lifecycleScope.launch { UpdateChecker.check(this@wireStartup)?.let { zaproponujAktualizacje(it) } }
}

/** Czekający raport awarii: wysłać na serwer (po wysłaniu znika) albo usunąć. */
private fun MainActivity.zapytajORaport(plik: File) {
    AlertDialog.Builder(this)
        .setTitle("Raport awarii")
        .setMessage("Ostatnio aplikacja zamknęła się z błędem. Wysłać raport, żeby pomóc go naprawić?")
        .setPositiveButton("Wyślij") { _, _ ->
            lifecycleScope.launch {
                // The report is removed only after a successful send; on failure it stays pending
                // for the next start.
                val ok = CrashReporter.wyslijAsync(this@zapytajORaport, plik)
                if (ok) CrashReporter.wyczysc(this@zapytajORaport)
                Toast.makeText(this@zapytajORaport, if (ok) "Raport wysłany — dziękujemy" else "Nie udało się wysłać raportu",
                    Toast.LENGTH_SHORT).show()
            }
        }
        .setNegativeButton("Usuń") { _, _ -> CrashReporter.wyczysc(this) }
        .show()
}

private fun MainActivity.zaproponujAktualizacje(u: UpdateChecker.Update) {
    AlertDialog.Builder(this)
        .setTitle("Nowa wersja ${u.versionName}")
        .setMessage("Jest nowsza wersja aplikacji. Pobrać i zainstalować?")
        .setPositiveButton("Pobierz") { _, _ -> pobierzAktualizacje() }
        .setNegativeButton("Później", null)
        .show()
}

/** Pobiera APK z postępem w okienku, potem otwiera instalator przez FileProvider. */
private fun MainActivity.pobierzAktualizacje() {
    // The dialog cannot be dismissed by the user, so it stays until the download ends either way.
    val okno = AlertDialog.Builder(this).setTitle("Pobieranie aktualizacji").setMessage("0%").setCancelable(false).show()
    lifecycleScope.launch {
        try {
            // The progress callback may come from a background thread, so dialog updates are
            // posted to the UI thread.
            val apk = UpdateChecker.downloadApk(this@pobierzAktualizacje) { pct -> runOnUiThread { okno.setMessage("$pct%") } }
            okno.dismiss()
            val uri = FileProvider.getUriForFile(this@pobierzAktualizacje, "pl.peltanor.navi.fileprovider", apk)
            startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Any other error closes the progress dialog and shows the exception message.
            okno.dismiss()
            Toast.makeText(this@pobierzAktualizacje, "Nie udało się pobrać aktualizacji: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }
}
