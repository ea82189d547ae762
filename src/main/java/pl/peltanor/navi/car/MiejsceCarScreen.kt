/*
 * Shows the details of one stored place on the car screen, with an action that adds it to the
 * route. The photo is decoded in the background after construction, so the first template can have
 * no image; once decoding succeeds, invalidate() rebuilds the pane with it. komunikat holds the
 * result of the last add attempt and is shown as its own row on every rebuild. Adding goes through
 * the callback in NavShared, and nothing is added when that callback is absent.
 */
package pl.peltanor.navi.car

import android.graphics.BitmapFactory
import android.location.Location

import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.model.Action
import androidx.car.app.model.CarColor
import androidx.car.app.model.CarIcon
import androidx.car.app.model.Pane
import androidx.car.app.model.PaneTemplate
import androidx.car.app.model.Row
import androidx.car.app.model.Template
import androidx.core.graphics.drawable.IconCompat
import androidx.lifecycle.lifecycleScope

import kotlin.math.roundToInt

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import pl.peltanor.navi.NavShared
import pl.peltanor.navi.data.NoclegStore
import pl.peltanor.navi.nav.NavState

/** Ekran szczegółów jednego miejsca z bazy z akcją "Dodaj do trasy". */
class MiejsceCarScreen(
    carCtx: CarContext,
    private val p: NoclegStore.Place,
    private val region: String,
) : Screen(carCtx) {

    private var komunikat: String? = null
    private var zdjecie: CarIcon? = null

    init {
        // Launched in lifecycleScope, so the load is cancelled if the screen is destroyed first.
        if (p.hasPhoto) lifecycleScope.launch {
            val ikona = withContext(Dispatchers.IO) {
                val f = NoclegStore.photoFile(carContext, region, p.id)
                // A missing or zero-length file yields null, and so does a failed decode, whether
                // it throws or returns null. In every such case the screen stays without an image.
                if (f.exists() && f.length() > 0) runCatching {
                    BitmapFactory.decodeFile(f.absolutePath)?.let {
                        CarIcon.Builder(IconCompat.createWithBitmap(it)).build()
                    }
                }.getOrNull() else null
            }
            // This runs back on the scope's main dispatcher, so updating zdjecie and requesting a
            // new template is done on the UI thread.
            if (ikona != null) { zdjecie = ikona; invalidate() }
        }
    }

    override fun onGetTemplate(): Template {
        val pane = Pane.Builder()
        // Non-empty parts are joined with " · " only between them. For example, an empty type, the
        // town "X" and a distance of 1.2 km give "X · 1.2 km".
        val podpis = buildString {
            if (p.typOpis.isNotEmpty()) append(p.typOpis)
            if (p.ville.isNotEmpty()) {
                if (isNotEmpty()) append(" · ")
                append(p.ville)
            }
            // odległość od bieżącej pozycji
            odleglosc()?.let {
                if (isNotEmpty()) append(" · ")
                append(it)
            }
        }
        pane.addRow(
            Row.Builder()
                .setTitle(p.nazwa.ifEmpty { "Miejsce" })
                .addText(podpis.ifEmpty { "Miejsce z bazy ADVTRIP" })
                .build()
        )
        if (p.opis.isNotEmpty()) pane.addRow(
            Row.Builder().setTitle("Opis").addText(skroc(p.opis, 180)).build()
        )
        if (p.ocena.isNotEmpty()) pane.addRow(
            Row.Builder().setTitle("Ocena").addText(p.ocena).build()
        )
        komunikat?.let { pane.addRow(Row.Builder().setTitle(it).build()) }
        zdjecie?.let { pane.setImage(it) }

        val akcja = Action.Builder()
            .setTitle("Dodaj do trasy")
            .setBackgroundColor(CarColor.GREEN)
            .setOnClickListener { dodajDoTrasy() }
            .build()
        pane.addAction(akcja)

        return PaneTemplate.Builder(pane.build())
            .setTitle(p.nazwa.ifEmpty { "Miejsce" })
            .setHeaderAction(Action.BACK)
            .build()
    }

    private fun dodajDoTrasy() {
        val dodaj = NavShared.dodajPunktWJezdzie
        // With no callback registered, only the hint message is shown and the route is left
        // unchanged.
        if (dodaj == null) {
            komunikat = "Otwórz ADVTRIP na telefonie — stamtąd liczy się trasa"
            invalidate(); return
        }
        val ok = dodaj(p.lat, p.lng, p.nazwa)
        // On success, the message is set and the screen is popped right after.
        komunikat = if (ok) "Dodano do trasy — przeliczam" else "Nie udało się dodać do trasy"
        invalidate()
        // Po udanym dodaniu wróć do poprzedniego ekranu.
        if (ok) screenManager.pop()
    }

    private fun odleglosc(): String? {
        val m = NavState.location ?: return null
        val wyn = FloatArray(1)
        Location.distanceBetween(m.latitude, m.longitude, p.lat, p.lng, wyn)
        val d = wyn[0]
        // Distances under 1000 m are rounded to tens: 347 m gives 35, shown as "350 m", and 995 m
        // gives "1000 m". The km form uses the default locale's decimal separator.
        return if (d >= 1000) "%.1f km".format(d / 1000) else "${(d / 10).roundToInt() * 10} m"
    }

    /**
     * Cuts back to the last space within max characters. If there is no space, substringBeforeLast
     * returns the whole prefix, so the full max characters are kept before "…".
     */
    private fun skroc(t: String, max: Int) =
        if (t.length <= max) t else t.take(max).substringBeforeLast(' ') + "…"
}
