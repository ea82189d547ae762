/*
 * Builds the surface-colour legend and its data-source notes. showLegend's button toggles the
 * panel, and each time it opens it invokes ListRebuildCallback with LEGEND_TIERS, using legendRows
 * for both the rows and the labels, so the panel is rebuilt from scratch each time.
 * rebuildListCallback clears the layouts and adds a swatch row per tier, then one small line per
 * data source. It counts every row it adds in added.
 */
package pl.peltanor.navi

import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import pl.peltanor.navi.nav.Zanocuj
import java.io.File
import kotlin.jvm.internal.Ref

/** Klasy nawierzchni tak, jak SurfaceText.classColor koloruje trasę: (kolor, opis). */
private val LEGEND_TIERS = listOf(
    "#2b7bdb" to "Asfalt, beton, kostka",
    "#e8741e" to "Szuter, grunt, trawa",
    "#27ae60" to "Droga gruntowa bez opisu nawierzchni",
    "#d11616" to "Trudno: piach, błoto, zła nawierzchnia",
    "#7a8492" to "Brak danych o nawierzchni",
)

/** Przebudowuje legendę: wiersz na klasę nawierzchni w [list], źródła danych w [labels]. */
@Suppress("UNCHECKED_CAST")
internal fun MainActivity.Companion.rebuildListCallback(list: LinearLayout, labels: LinearLayout, tiers: List<*>, rebuildList: LinearLayout, idx: Ref.ObjectRef<*>, activity: MainActivity, osm: Boolean, added: Ref.IntRef, wms: Boolean, wmts: Ref.ObjectRef<*>) {
    val textCol = ContextCompat.getColor(activity, R.color.navi_text)
    list.removeAllViews()
    // When labels is the same layout as list, it was already cleared just above.
    if (labels !== list) labels.removeAllViews()
    // The holder carries the current tier's colour during the loop and is reset to null
    // afterwards.
    val biezaca = idx as Ref.ObjectRef<Any?>
    // The counter is reset, then incremented once per tier and once per source line. For example,
    // five tiers plus only the OpenStreetMap line gives 6.
    added.element = 0
    for (t in tiers) {
        // Each tier must be a Pair of a colour string and a description; anything else fails the
        // cast.
        val (kolor, opis) = t as Pair<*, *>
        biezaca.element = kolor
        list.addView(LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(0, activity.dp(4), 0, activity.dp(4))
            // The swatch is 22 by 5 dp in the tier's colour.
            addView(View(activity).apply { setBackgroundColor(Color.parseColor(kolor as String)) }, LinearLayout.LayoutParams(activity.dp(22), activity.dp(5)))
            addView(TextView(activity).apply { text = opis as String; textSize = 13f; setTextColor(textCol); setPadding(activity.dp(10), 0, 0, 0) })
        })
        added.element++
    }
    biezaca.element = null
    val zrodla = ArrayList<String>()
    if (osm) zrodla.add("© OpenStreetMap")
    // The forest-data line needs wms, an active region and an existing lasy-<region>.json file,
    // and it is skipped when metryczka gives null.
    if (wms) Prefs.activeRegion(activity)?.let { File(activity.filesDir, "lasy-$it.json") }?.takeIf { it.exists() }
        ?.let { Zanocuj.metryczka(it.readText()) }?.let { zrodla.add("Lasy: $it") }
    (wmts.element as? String)?.let { zrodla.add(it) }
    for (z in zrodla) {
        labels.addView(TextView(activity).apply { text = z; textSize = 11f; setTextColor(ContextCompat.getColor(activity, R.color.navi_text_dim)); setPadding(0, activity.dp(4), 0, 0) })
        added.element++
    }
}

/** Przycisk legendy pokazuje i chowa panel legendy (przy pokazaniu przebudowuje wiersze). */
internal fun MainActivity.showLegend() {
    b.legendBtn.setOnClickListener {
        // A click while the panel is visible only hides it, without rebuilding.
        if (b.legendPanel.visibility == View.VISIBLE) { b.legendPanel.visibility = View.GONE; return@setOnClickListener }
        ListRebuildCallback(b.legendRows, b.legendRows, LEGEND_TIERS, b.legendRows, Ref.ObjectRef<Any?>(), this, true, Ref.IntRef(), true, Ref.ObjectRef<Any?>()).invoke()
        b.legendPanel.visibility = View.VISIBLE
    }
}
