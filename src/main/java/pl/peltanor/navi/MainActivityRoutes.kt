/*
 * Saves the shown route under a user-chosen name, and lists saved routes together with recorded
 * GPX rides in one dialog. Tapping a saved route rebuilds the plan from its stored [lat, lon]
 * points: the first point is the start, the last the destination and the rest waypoints. Tapping a
 * ride opens it as a track to follow.
 */
package pl.peltanor.navi

import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import pl.peltanor.navi.data.RouteStore
import pl.peltanor.navi.data.SavedRoute
import pl.peltanor.navi.domain.GeoPoint

/**
 * A single formatter shared by the save dialog and the list rows.
 */
private val DATA = SimpleDateFormat("d.MM.yyyy HH:mm", Locale.forLanguageTag("pl"))

/** „Zapisz” w podsumowaniu i chip „Moje trasy”. */
internal fun MainActivity.wireTrasy() {
    b.summarySaveBtn.setOnClickListener { zapiszTrase() }
    b.myRoutesChip.setOnClickListener { pokazMojeTrasy() }
}

/** Zapisuje pokazaną trasę (jej punkty i % szutru, jak w ostatniej trasie) pod nazwą z okna. */
private fun MainActivity.zapiszTrase() {
    // With no last route in Prefs there is nothing to save, and no dialog opens.
    val (pts, bias) = Prefs.lastRoute(this) ?: return
    // The field is prefilled with the destination name, or with a timestamped default when there
    // is none.
    val pole = EditText(this).apply { setText(destName ?: "Trasa ${DATA.format(Date())}") }
    AlertDialog.Builder(this).setTitle("Zapisz trasę").setView(pole)
        .setPositiveButton("Zapisz") { _, _ ->
            RouteStore(filesDir).save(pole.text.toString().ifBlank { "Trasa" }, pts, bias)
            Toast.makeText(this, "Zapisano w „Moje trasy”", Toast.LENGTH_SHORT).show()
        }
        .setNegativeButton("Anuluj", null)
        .show()
}

/** Lista zapisanych tras (stuknięcie otwiera, kosz usuwa) i nagranych przejazdów GPX, najnowsze pierwsze. */
private fun MainActivity.pokazMojeTrasy() {
    val store = RouteStore(filesDir)
    val trasy = store.list()
    // listFiles returns null when the tracks folder does not exist yet, so orEmpty keeps that case
    // working.
    val przejazdy = File(filesDir, "tracks").listFiles { f -> f.extension == "gpx" }.orEmpty()
        .sortedWith(GpxFilesDescendingComparator())
    // An empty store and no rides give a plain message instead of an empty list dialog.
    if (trasy.isEmpty() && przejazdy.isEmpty()) {
        AlertDialog.Builder(this).setTitle("Moje trasy").setMessage("Brak zapisanych tras").setPositiveButton("OK", null).show()
        return
    }
    val lista = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(20), dp(8), dp(8), 0) }
    // The dialog is shown before the rows are added so the row handlers can close it through d.
    val d = AlertDialog.Builder(this).setTitle("Moje trasy").setView(ScrollView(this).apply { addView(lista) })
        .setNegativeButton("Zamknij", null).show()
    for (r in trasy) {
        val wiersz = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL }
        wiersz.addView(TextView(this).apply {
            text = "${r.name}\n${DATA.format(Date(r.createdAt))}"
            setTextColor(getColor(R.color.navi_text))
            layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
            setPadding(0, dp(10), 0, dp(10))
            setOnClickListener { d.dismiss(); otworzTrase(r) }
        })
        wiersz.addView(ImageView(this).apply {
            setImageResource(R.drawable.ic_delete)
            contentDescription = "Usuń"
            setPadding(dp(12), dp(12), dp(12), dp(12))
            // Deleting removes the route from the store and its row in place; the dialog stays
            // open.
            setOnClickListener { store.delete(r.id); lista.removeView(wiersz) }
        })
        lista.addView(wiersz)
    }
    for (f in przejazdy) lista.addView(TextView(this).apply {
        text = "🏍 ${f.nameWithoutExtension}\n${DATA.format(Date(f.lastModified()))}"
        setTextColor(getColor(R.color.navi_text))
        setPadding(0, dp(10), 0, dp(10))
        setOnClickListener { d.dismiss(); otworzSlad(f) }
    })
}

private fun MainActivity.otworzTrase(r: SavedRoute) = zmienPlan {
    // Stored points are [lat, lon]; with 5 points, points 2–4 become waypoints.
    val g = r.points.map { GeoPoint(it[0], it[1]) }
    startPoint = g.first(); destPoint = g.last(); destName = r.name
    waypoints.clear(); waypoints.addAll(g.subList(1, g.size - 1))
    b.bias.progress = r.biasPct
    b.panel.visibility = View.VISIBLE
}
