/*
 * Hides the text labels of the listed action buttons when the font scale exceeds a threshold read
 * from a resource, and restores them otherwise. Each button's original label and min width are
 * saved once in a view tag, so repeated calls can switch either way without losing the label.
 * While labels are hidden, min width is raised to at least 48 dp.
 */
package pl.peltanor.navi.ui

import android.util.TypedValue
import android.view.View
import com.google.android.material.button.MaterialButton
import pl.peltanor.navi.R

/**
 * Ukrywa podpisy guzików w rzędach akcji, gdy skala fontu przekracza próg z zasobów.
 */
object PodpisyGuzikow {

    /**
     * TypedValue.float reads the raw data as a float, so the resource must hold a plain float
     * value.
     */
    private fun prog(root: View): Float {
        val wartosc = TypedValue()
        root.resources.getValue(R.dimen.prog_ukrycia_podpisow, wartosc, true)
        return wartosc.float
    }

    /**
     * Ids missing from the inflated layout are skipped.
     */
    private val rzedy: List<List<Int>> = listOf(
        listOf(R.id.fromGps, R.id.waypointsBtn, R.id.undoBtn, R.id.clear, R.id.reverseBtn),
        listOf(R.id.previewBtn, R.id.alongBtn),
        listOf(R.id.planBtn, R.id.loopHomeBtn, R.id.freerideBtn),
        listOf(R.id.editBtn, R.id.clearExploreBtn))

    private data class Oryginal(val podpis: CharSequence, val minSzer: Int)

    /** Ustawia ukrycie przy podanej skali fontu; zwraca true, jeśli podpisy są ukryte. */
    fun dostosuj(root: View, fontScale: Float): Boolean {
        // Strictly greater: a scale equal to the threshold keeps the labels.
        val ukryc = fontScale > prog(root)
        // 48 dp in pixels, truncated, e.g. density 2.75 gives 132.
        val cel = (48 * root.resources.displayMetrics.density).toInt()
        for (rzad in rzedy) for (id in rzad) {
            val guzik = root.findViewById<MaterialButton>(id) ?: continue
            // The first call captures the snapshot; later calls reuse it, so hiding (text "")
            // never overwrites the saved label.
            val bazowy = (guzik.getTag(R.id.tag_podpis_guzika) as? Oryginal)
                ?: Oryginal(guzik.text, guzik.minWidth).also { guzik.setTag(R.id.tag_podpis_guzika, it) }
            val docelowy = if (ukryc) "" else bazowy.podpis
            // Assigns only on change, so a repeated call with the same scale leaves buttons
            // untouched.
            if (guzik.text != docelowy) guzik.text = docelowy
            val szerokosc = if (ukryc) maxOf(bazowy.minSzer, cel) else bazowy.minSzer
            if (guzik.minWidth != szerokosc) guzik.minWidth = szerokosc
        }
        return ukryc
    }
}
