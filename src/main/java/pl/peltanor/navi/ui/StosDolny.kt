/*
 * Stacks bottom-anchored views by setting their bottom margins from measured positions. The
 * visible base views form occupied bands; the panel is left out when the side panel is on.
 * bottomStrip, routeSummary and previewControls are then placed in that order, each above the
 * highest band that overlaps it horizontally, and each becomes a band itself. It returns true when
 * any margin changed, and false before the root has a height.
 */
package pl.peltanor.navi.ui

import android.view.View
import android.view.ViewGroup
import pl.peltanor.navi.R

/** Układa dolne widoki nad widokami bazowymi i nad sobą nawzajem, tak by nie zachodziły na siebie. */
object StosDolny {

    fun uloz(root: View, odstep: Int, wciecieDol: Int, panelBoczny: Boolean): Boolean {
        val wysokoscRoot = root.height
        if (wysokoscRoot <= 0) return false
        val podstawa = (if (panelBoczny) listOf(R.id.travelBar, R.id.exploreActions) else listOf(R.id.travelBar, R.id.panel, R.id.exploreActions))
            .mapNotNull { root.findViewById<View>(it) }
            .filter { it.visibility == View.VISIBLE && it.height > 0 }
            .map { Pas(it.left, it.right, it.top) }
        val zajete = podstawa.toMutableList()
        var zmienione = false
        for (id in listOf(R.id.bottomStrip, R.id.routeSummary, R.id.previewControls)) {
            val widok = root.findViewById<View>(id) ?: continue
            if (widok.visibility != View.VISIBLE || widok.height <= 0) continue
            // Najwyższa krawędź zajętych pasów nachodzących poziomo na widok.
            val kolizje = zajete.filter { it.prawo > widok.left && it.lewo < widok.right }
            val sufit = kolizje.minOfOrNull { it.gora }
            // Example: root 2000, overlapping band top 1700, odstep 16 gives margin 316; with no
            // overlap it uses wciecieDol + odstep. The result is capped so the view's top stays at
            // or below the root's top.
            val dolDocelowy = (if (sufit != null) wysokoscRoot - sufit + odstep else wciecieDol + odstep)
                .coerceAtMost((wysokoscRoot - widok.height).coerceAtLeast(0))
            zmienione = ustawDol(widok, dolDocelowy) || zmienione
            // The band uses the computed margin, not the view's current top, so later views stack
            // correctly before the new layout is applied.
            zajete += Pas(widok.left, widok.right, wysokoscRoot - dolDocelowy - widok.height)
        }
        return zmienione
    }

    private fun ustawDol(w: View, dol: Int): Boolean {
        // Views without margin params are not moved, but they are still added as a band.
        val p = w.layoutParams as? ViewGroup.MarginLayoutParams ?: return false
        if (p.bottomMargin == dol) return false
        p.bottomMargin = dol
        w.layoutParams = p
        return true
    }

    /**
     * Horizontal extent and top edge in the pixel coordinates the view reports.
     */
    private data class Pas(val lewo: Int, val prawo: Int, val gora: Int)
}
