/*
 * Lets the user report a new place. A dialog collects a category, a name, a description, an
 * optional photo and either the map point or the GPS fix, and the report goes into MiejscaQueue.
 * wyslijKolejke then uploads queued reports one at a time. Photo capture is shared with other
 * screens: wireZdjecia registers a camera launcher and a gallery launcher once, and wybierzZdjecie
 * stores the target file and a callback in zdjecieDo before launching either one. The launcher
 * result then writes into that file and runs the callback, while a file-level mutex allows only
 * one queue upload at a time.
 */
package pl.peltanor.navi

import android.net.Uri
import android.view.View
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import java.io.File
import java.util.Locale
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import pl.peltanor.navi.data.Geocoder
import pl.peltanor.navi.data.MiejscaQueue
import pl.peltanor.navi.data.NoclegStore
import pl.peltanor.navi.domain.GeoPoint

/** Plik, do którego trafi zdjęcie, i co zrobić, gdy już jest. */
private var zdjecieDo: Pair<File, () -> Unit>? = null
/**
 * Both launchers are lateinit, so wybierzZdjecie throws if it runs before wireZdjecia has
 * registered them.
 */
private lateinit var aparat: ActivityResultLauncher<Uri>
private lateinit var galeria: ActivityResultLauncher<String>

/** Aparat (ACTION_IMAGE_CAPTURE do pliku przez FileProvider) i galeria (ACTION_GET_CONTENT, kopia do pliku). */
internal fun MainActivity.wireZdjecia() {
    // AndroidX requires registerForActivityResult to be called before the activity is started, so
    // this must run during setup. The callback fires only when the camera reports success and the
    // file is non-empty, so a cancelled shot leaves the caller's label unchanged.
    aparat = registerForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        zdjecieDo?.takeIf { ok && it.first.length() > 0 }?.second?.invoke()
    }
    galeria = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        val (f, gotowe) = zdjecieDo ?: return@registerForActivityResult
        if (uri == null) return@registerForActivityResult
        // The picked content is copied into the target file, so callers always read the photo from
        // their own file, whichever app supplied it.
        contentResolver.openInputStream(uri)?.use { i -> f.outputStream().use { i.copyTo(it) } }
        gotowe()
    }
}

internal fun MainActivity.wybierzZdjecie(f: File, gotowe: () -> Unit) {
    // This is set before the chooser opens so that whichever launcher returns finds the file and
    // the callback. A later call replaces the earlier target.
    zdjecieDo = f to gotowe
    AlertDialog.Builder(this).setTitle("Zdjęcie")
        .setItems(arrayOf("Zrób zdjęcie", "Wybierz z galerii")) { _, i ->
            if (i == 0) aparat.launch(FileProvider.getUriForFile(this, "pl.peltanor.navi.fileprovider", f))
            else galeria.launch("image/*")
        }
        .setNegativeButton("Anuluj", null).show()
}

/** Zgłoszenie nowego miejsca w punkcie [p] (albo w pozycji GPS): trafia do kolejki i jest wysyłane, gdy jest sieć. */
internal fun MainActivity.zglosNoweMiejsce(p: GeoPoint) {
    // Reports are queued per region, so without an active region nothing is collected.
    val region = Prefs.activeRegion(this) ?: run {
        Toast.makeText(this, "Najpierw wybierz region", Toast.LENGTH_SHORT).show(); return
    }
    // The timestamp is the report's key. It names the photo file and later identifies the queue
    // entry that remove deletes after a successful upload.
    val stamp = System.currentTimeMillis()
    val foto = MiejscaQueue.photoFile(this, stamp)
    // dokładność punktu z mapy: mniej więcej szerokość palca
    val accMapy = ((map?.projection?.getMetersPerPixelAtLatitude(p.lat) ?: 0.0) * dp(24)).toInt()
    val gps = lastLocation
    val kategoria = Spinner(this).apply {
        // Spinner positions follow the order of NoclegStore.GROUPS, and the positive button relies
        // on this to map the selection back to a group key.
        adapter = ArrayAdapter(this@zglosNoweMiejsce, android.R.layout.simple_spinner_dropdown_item, NoclegStore.GROUPS.map { "${it.second} ${it.third}" })
    }
    val nazwa = EditText(this).apply { hint = "Nazwa" }
    val opis = EditText(this).apply { hint = "Opis (dojazd, co tu jest)"; minLines = 2 }
    val zGps = CheckBox(this).apply {
        text = "Moja pozycja GPS (±${gps?.accuracy?.toInt()} m)"
        // The box is hidden when there is no fix, so the null accuracy in its label is never seen
        // and the box cannot be checked.
        visibility = if (gps != null) View.VISIBLE else View.GONE
    }
    val zdjecie = TextView(this).apply {
        text = "📷 Dodaj zdjęcie (opcjonalnie)"
        setTextColor(getColor(R.color.advtrip_orange))
        setPadding(0, dp(12), 0, dp(12))
        setOnClickListener { wybierzZdjecie(foto) { text = "📷 Zdjęcie dodane" } }
    }
    val pola = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(20), dp(8), dp(20), 0)
        addView(TextView(this@zglosNoweMiejsce).apply { text = "Punkt: %.5f, %.5f (±%d m)".format(Locale.US, p.lat, p.lon, accMapy) })
        addView(zGps); addView(kategoria); addView(nazwa); addView(opis); addView(zdjecie)
    }
    AlertDialog.Builder(this).setTitle("Nowe miejsce").setView(ScrollView(this).apply { addView(pola) })
        .setPositiveButton("Zgłoś") { _, _ ->
            if (nazwa.text.isBlank()) {
                // The dialog closes after this handler anyway, so the photo taken for this report
                // is deleted rather than left on disk.
                Toast.makeText(this, "Podaj nazwę miejsca", Toast.LENGTH_SHORT).show(); foto.delete(); return@setPositiveButton
            }
            // The GPS fix is used only when the box is checked and a fix exists. Otherwise the
            // tapped point is sent with the map-based accuracy.
            val tam = if (zGps.isChecked && gps != null) Triple(gps.latitude, gps.longitude, gps.accuracy.toInt()) else Triple(p.lat, p.lon, accMapy)
            // foto.exists() tells the queue whether a photo belongs to this report.
            MiejscaQueue.add(this, stamp, region, NoclegStore.GROUPS[kategoria.selectedItemPosition].first,
                nazwa.text.toString().trim(), opis.text.toString().trim(), tam.first, tam.second, tam.third, foto.exists())
            Toast.makeText(this, "Dziękujemy — zgłoszenie zostanie wysłane do sprawdzenia", Toast.LENGTH_SHORT).show()
            // Sends at once when online. Otherwise the entry waits for a later call, for example
            // the one wireNocleg makes on resume.
            lifecycleScope.launch { wyslijKolejke() }
        }
        .setNegativeButton("Anuluj") { _, _ -> foto.delete() }
        .show()
}

/** Wysyła kolejkę zgłoszeń (gdy jest sieć): przyjęte (2xx) usuwa; bez połączenia przerywa i zostawia resztę. */
internal suspend fun MainActivity.wyslijKolejke() {
    // jedno wysyłanie naraz (wznowienie ekranu i nowe zgłoszenie), żeby miejsce nie poszło dwa razy
    if (!Geocoder.isOnline(this) || !wysylanie.tryLock()) return
    // tryLock does not wait, so a second caller arriving during an upload returns at once instead
    // of sending the same entries again. The finally block releases the lock on every exit,
    // including the early return.
    try {
        // Entries are sent in the order pending returns them.
        for (z in MiejscaQueue.pending(this)) {
            val r = ApiClient.submitPlace(this, z.stamp, z.meta, z.photo)
            // A 2xx response removes the entry. Code 0, treated as no connection, stops the loop
            // and keeps the rest. Any other code leaves that entry queued and moves on to the next
            // one.
            if (r.code in 200..299) MiejscaQueue.remove(this, z.stamp) else if (r.code == 0) return
        }
    } finally { wysylanie.unlock() }
}

/**
 * Shared by every wyslijKolejke call in the process.
 */
private val wysylanie = Mutex()
