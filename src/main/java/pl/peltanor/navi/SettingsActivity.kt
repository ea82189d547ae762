/*
 * Hosts the settings screen as one preference fragment inflated from xml/preferences and turns
 * clicks on certain preference keys into dialogs and actions. Most actions go through a
 * confirmation dialog first. Network calls run in the fragment's lifecycleScope and show their
 * toasts through the application context. Logging out and deleting the account both end by opening
 * the login screen in a fresh task.
 */
package pl.peltanor.navi

import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import java.io.File
import java.util.Locale
import kotlinx.coroutines.launch
import pl.peltanor.navi.data.DataManager
import pl.peltanor.navi.data.PlaceIndex
import pl.peltanor.navi.data.RatingStore
import pl.peltanor.navi.nav.CrashReporter
import pl.peltanor.navi.nav.MaskaLasow

/**
 * Ustawienia (xml/preferences) i akcje dostępne tylko stąd: wylogowanie, usunięcie konta,
 * uczone prędkości, historia wyszukiwania, pobrane dane, pliki ocen dróg, raport błędu, profil.
 */
class SettingsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = "Ustawienia"
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // After recreation the fragment manager restores Ekran itself, so adding it again here
        // would stack a second copy.
        if (savedInstanceState == null)
            supportFragmentManager.beginTransaction().replace(android.R.id.content, Ekran()).commit()
    }

    /**
     * The up arrow simply finishes, returning to whatever screen opened settings.
     */
    override fun onSupportNavigateUp(): Boolean { finish(); return true }

    class Ekran : PreferenceFragmentCompat() {

        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferencesFromResource(R.xml.preferences, rootKey)
            // Wartości jak w SetupWizard (brak tablicy w res/values).
            findPreference<ListPreference>("travel_cam_mode")?.apply {
                // The labels and entryValues are paired by index, so both arrays must keep the
                // same length and order. For example, "Rajdowy" stores "rajdowy".
                entries = arrayOf("Prowadzenie", "Rajdowy")
                entryValues = arrayOf("prowadzenie", "rajdowy")
            }
        }

        override fun onPreferenceTreeClick(preference: Preference): Boolean {
            // Keys handled here consume the click. Any other key falls through to super so
            // ordinary preferences keep their default behaviour.
            when (preference.key) {
                "logout" -> pytaj("Wylogować się?", "Wyloguj") {
                    Prefs.logout(requireContext()); doLogowania()
                }
                "delete_account" -> usunKonto()
                "learned_speeds" -> uczonePredkosci()
                "clear_search_history" -> {
                    Prefs.clearSearchHistory(requireContext()); toast("Historia wyszukiwania wyczyszczona")
                }
                "clear_data" -> pytaj("Usunąć pobrane mapy, kafle tras, miejscowości, zapisane trasy, oceny dróg i raporty błędów?", "Usuń") {
                    DataManager(requireContext()).clearAll()
                    // Only the active region's PlaceIndex and MaskaLasow are told to forget after
                    // clearAll. Other regions are not touched here.
                    Prefs.activeRegion(requireContext())?.let { PlaceIndex.zapomnij(it); MaskaLasow.zapomnij(it) }
                    toast("Pobrane dane usunięte")
                }
                "rating_files" -> plikiOcen()
                "crash_report" -> raportBledu()
                "rider_profile" -> startActivity(Intent(requireContext(), DriverCardActivity::class.java))
                else -> return super.onPreferenceTreeClick(preference)
            }
            return true
        }

        private fun toast(t: String) = Toast.makeText(requireContext(), t, Toast.LENGTH_LONG).show()

        /**
         * The action runs only on the positive button; "Anuluj" just dismisses the dialog.
         */
        private fun pytaj(pytanie: String, tak: String, akcja: () -> Unit) {
            AlertDialog.Builder(requireContext()).setMessage(pytanie)
                .setPositiveButton(tak) { _, _ -> akcja() }
                .setNegativeButton("Anuluj", null).show()
        }

        private fun doLogowania() {
            startActivity(Intent(requireContext(), LoginActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
            requireActivity().finish()
        }

        private fun usunKonto() {
            val haslo = EditText(requireContext()).apply {
                hint = "Hasło"
                inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            }
            AlertDialog.Builder(requireContext())
                .setTitle("Usuń konto")
                .setMessage("Konto i dane na serwerze zostaną usunięte. Podaj hasło, aby potwierdzić.")
                .setView(haslo)
                .setPositiveButton("Usuń konto") { _, _ ->
                    val ctx = requireContext().applicationContext
                    lifecycleScope.launch {
                        // deleteAccount returns an error message, or null on success. On error the
                        // local account data stays as it is.
                        val blad = ApiClient.deleteAccount(ctx, haslo.text.toString())
                        if (blad != null) { Toast.makeText(ctx, blad, Toast.LENGTH_LONG).show(); return@launch }
                        // Local account data is forgotten only after the server confirmed the
                        // deletion.
                        Prefs.forgetAccount(ctx)
                        Toast.makeText(ctx, "Konto usunięte", Toast.LENGTH_LONG).show()
                        doLogowania()
                    }
                }
                .setNegativeButton("Anuluj", null).show()
        }

        private fun uczonePredkosci() {
            val ctx = requireContext()
            // The three road classes are fixed here. Locale.ROOT forces a dot decimal separator.
            // For example, 12.34 km in 0.5 h with 24.68 km/h gives "asfalt: 12.3 km w 0.5 h,
            // średnio 25 km/h".
            val tekst = listOf("asfalt", "szuter", "teren").joinToString("\n") { cls ->
                val i = Prefs.learnedSpeedInfo(ctx, cls)
                if (i == null) "$cls: brak danych"
                else String.format(Locale.ROOT, "%s: %.1f km w %.1f h, średnio %.0f km/h", cls, i.first, i.second, i.third)
            }
            AlertDialog.Builder(ctx).setTitle("Nauczone prędkości").setMessage(tekst)
                .setPositiveButton("Wyzeruj") { _, _ -> Prefs.resetRideSpeeds(ctx); toast("Nauczone prędkości wyzerowane") }
                .setNegativeButton("Zamknij", null).show()
        }

        private fun plikiOcen() {
            val ctx = requireContext()
            val store = RatingStore(ctx.filesDir)
            val pliki = store.files()
            // With no files the dialog is skipped entirely, since an empty item list would show
            // nothing to pick.
            if (pliki.isEmpty()) { toast("Brak plików ocen"); return }
            AlertDialog.Builder(ctx).setTitle("Pliki ocen dróg")
                .setItems(pliki.map { store.label(it) }.toTypedArray()) { _, i -> plikOcen(store, pliki[i]) }
                .setPositiveButton("Wyślij wszystkie") { _, _ ->
                    val app = ctx.applicationContext
                    lifecycleScope.launch {
                        // All rating files are sent together as one JSON. They are not deleted
                        // after a successful send.
                        val ok = ApiClient.syncRatings(app, store.allAsJson().toString())
                        Toast.makeText(app, if (ok) "Oceny wysłane" else "Nie udało się wysłać ocen", Toast.LENGTH_LONG).show()
                    }
                }
                .setNegativeButton("Zamknij", null).show()
        }

        private fun plikOcen(store: RatingStore, f: File) {
            AlertDialog.Builder(requireContext()).setTitle(store.label(f))
                .setItems(arrayOf("Udostępnij jako GPX", "Usuń")) { _, i ->
                    if (i == 0) udostepnijGpx(store, f)
                    else pytaj("Usunąć ${store.label(f)}?", "Usuń") { store.deleteFile(f); toast("Plik usunięty") }
                }
                .setNegativeButton("Zamknij", null).show()
        }

        private fun udostepnijGpx(store: RatingStore, f: File) {
            val ctx = requireContext()
            // The GPX copy goes into cacheDir under the same base name, overwriting any earlier
            // export of that file.
            val gpx = File(ctx.cacheDir, f.nameWithoutExtension + ".gpx").apply { writeText(store.toGpx(f)) }
            // The authority string must match the FileProvider declared for the app, or
            // getUriForFile throws.
            val uri = FileProvider.getUriForFile(ctx, "pl.peltanor.navi.fileprovider", gpx)
            val send = Intent(Intent.ACTION_SEND).setType("application/gpx+xml")
                .putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            startActivity(Intent.createChooser(send, "Udostępnij oceny"))
        }

        private fun raportBledu() {
            val ctx = requireContext()
            // oczekujacy yields the pending report file, or null, in which case only a toast is
            // shown.
            val plik = CrashReporter.oczekujacy(ctx) ?: run { toast("Brak raportu błędu"); return }
            AlertDialog.Builder(ctx).setTitle("Raport błędu").setMessage(CrashReporter.tresc(plik))
                .setPositiveButton("Wyślij") { _, _ ->
                    val app = ctx.applicationContext
                    lifecycleScope.launch {
                        val ok = CrashReporter.wyslijAsync(app, plik)
                        // The report is cleared only after a successful send, so a failed send
                        // leaves it available to retry.
                        if (ok) CrashReporter.wyczysc(app)
                        Toast.makeText(app, if (ok) "Raport wysłany, dziękujemy" else "Nie udało się wysłać raportu", Toast.LENGTH_LONG).show()
                    }
                }
                .setNeutralButton("Usuń") { _, _ -> CrashReporter.wyczysc(ctx); toast("Raport usunięty") }
                .setNegativeButton("Zamknij", null).show()
        }
    }
}
