/*
 * Edits the route plan: start, waypoints and destination change through map taps, the panel
 * buttons and the search overlay. Every change except undo goes through zmienPlan, which snapshots
 * the plan for undo, clears the drawn track, applies the change and calls przeliczPlan.
 * przeliczPlan either computes a route or, when a start or destination is missing, resets all
 * route state and shows a hint for the next tap. Route warnings are grouped for the panel, and
 * GeoJSON lines are drawn into named map layers.
 */
package pl.peltanor.navi

import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import org.maplibre.android.style.expressions.Expression
import org.maplibre.android.style.layers.LineLayer
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.sources.GeoJsonSource
import pl.peltanor.navi.domain.GeoPoint
import pl.peltanor.navi.domain.WarnGroup
import pl.peltanor.navi.nav.NavState
import pl.peltanor.navi.routing.SurfaceText

/**
 * Setting a layer to this empty collection clears its lines.
 */
internal const val PUSTA_KOLEKCJA = """{"type":"FeatureCollection","features":[]}"""

/** Stan planu sprzed zmiany — do przycisku „Cofnij”. */
private class StanPlanu(val start: GeoPoint?, val punkty: List<GeoPoint>, val cel: GeoPoint?, val nazwa: String?)

/**
 * Undo stack with the newest snapshot last. It holds at most 20 entries, and wirePlan empties it.
 */
private val cofnij = ArrayList<StanPlanu>()

/** Wyszukiwarka, panel planowania, stuknięcia w mapę; potem trasy, podgląd i ślad GPX. */
internal fun MainActivity.wirePlan() {
    cofnij.clear()
    b.searchInput.setOnFocusChangeListener { _, f -> if (f) otworzSzukanie() }
    b.searchCard.setOnClickListener { b.searchInput.requestFocus() }
    /**
     * When the overlay is closed, requesting focus opens it through the focus listener above.
     */
    b.searchBack.setOnClickListener { if (b.searchOverlay.visibility == View.VISIBLE) zamknijSzukanie() else b.searchInput.requestFocus() }
    b.mapView.getMapAsync { m -> m.addOnMapClickListener { p -> stuknietoMape(GeoPoint(p.latitude, p.longitude)) } }
    b.fromGps.setOnClickListener { zmienPlan { startPoint = null } }
    b.clear.setOnClickListener { zmienPlan { startPoint = null; waypoints.clear(); destPoint = null; destName = null } }
    b.reverseBtn.setOnClickListener {
        zmienPlan {
            // A missing start is taken from GPS. Reversing therefore makes the GPS position the
            // explicit destination and the old destination the explicit start.
            val pts = (listOfNotNull(startPoint ?: gps()) + waypoints + listOfNotNull(destPoint)).reversed()
            // Returning here only skips the change itself; the snapshot is still stored and the
            // plan is still recalculated.
            if (pts.size < 2) return@zmienPlan
            startPoint = pts.first(); destPoint = pts.last(); destName = null
            waypoints.clear(); waypoints.addAll(pts.subList(1, pts.size - 1))
        }
    }
    b.undoBtn.setOnClickListener {
        // Undo restores the state directly, without a new snapshot or confirmReplaceTrack, so an
        // undo cannot itself be undone.
        val s = cofnij.removeLastOrNull() ?: return@setOnClickListener
        startPoint = s.start; destPoint = s.cel; destName = s.nazwa
        waypoints.clear(); waypoints.addAll(s.punkty)
        przeliczPlan()
    }
    b.editBtn.setOnClickListener { b.panel.visibility = View.VISIBLE }
    /**
     * Goes through the clear button, so clearing here also takes the undo path.
     */
    b.clearExploreBtn.setOnClickListener { b.clear.performClick() }
    b.advancedToggle.setOnClickListener {
        b.advancedSection.visibility = if (b.advancedSection.visibility == View.VISIBLE) View.GONE else View.VISIBLE
    }
    if (!routing) b.result.text = podpowiedz()
    wireTrasy(); wirePodglad(); wireSlad()
}

private fun MainActivity.otworzSzukanie() {
    b.searchOverlay.visibility = View.VISIBLE
    b.searchBack.setImageResource(R.drawable.ic_arrow_back)
    refreshSearch(b.searchInput.text.toString())
}

internal fun MainActivity.zamknijSzukanie() {
    b.searchOverlay.visibility = View.GONE
    b.searchBack.setImageResource(R.drawable.ic_search)
    b.searchInput.clearFocus()
    // Hides the soft keyboard opened by the search field.
    getSystemService(InputMethodManager::class.java).hideSoftInputFromWindow(b.searchInput.windowToken, 0)
}

/**
 * Uses the activity's last fix first, then NavState's location.
 */
internal fun MainActivity.gps(): GeoPoint? = (lastLocation ?: NavState.location)?.let { GeoPoint(it.latitude, it.longitude) }

/**
 * Checks in the same order as stuknietoMape, so the hint names what the next tap will set.
 */
private fun MainActivity.podpowiedz(): String = getString(when {
    startPoint == null && gps() == null -> R.string.tap_start
    destPoint == null -> R.string.tap_dest
    else -> R.string.tap_more
})

/** W trybie planowania stuknięcie ustawia start (bez GPS), cel, a potem dokłada kolejny punkt. */
private fun MainActivity.stuknietoMape(p: GeoPoint): Boolean {
    // Outside planning, the tap is left to other listeners.
    if (b.panel.visibility != View.VISIBLE) return false
    zmienPlan {
        // With GPS available, the first tap sets the destination directly. Once a destination
        // exists, each tap turns it into the last waypoint and becomes the new destination.
        when {
            startPoint == null && gps() == null -> startPoint = p
            destPoint == null -> { destPoint = p; destName = null }
            else -> { waypoints += destPoint!!; destPoint = p; destName = null }
        }
    }
    return true
}

/** Zmiana planu: pyta o wczytany ślad, zapamiętuje stan do cofnięcia, przelicza. */
internal fun MainActivity.zmienPlan(zmiana: () -> Unit) = confirmReplaceTrack({}) {
    cofnij += StanPlanu(startPoint, waypoints.toList(), destPoint, destName)
    // Beyond 20 entries, the oldest snapshot is dropped.
    if (cofnij.size > 20) cofnij.removeAt(0)
    // The drawn track is cleared before any plan change.
    ustawLinie("track", PUSTA_KOLEKCJA)
    zmiana()
    przeliczPlan()
}

private fun MainActivity.przeliczPlan() {
    // A route needs a destination and a start, either explicit or from GPS.
    if (destPoint != null && (startPoint ?: gps()) != null) { computeRoute(); return }
    variantGen++
    routing = false; setRouting(false)
    // Otherwise the previous route is dropped entirely: variants, the shared and saved route, the
    // route line and the summary.
    variants.fill(null); zakazyDlaTrasy = null
    NavShared.clear(); Prefs.clearLastRoute(this)
    ustawLinie("route", PUSTA_KOLEKCJA)
    updateRouteSummary(); refreshGhosts(); refreshChips()
    b.result.setTextColor(getColor(R.color.navi_text))
    b.result.text = podpowiedz()
}

/** Ostrzeżenia trasy: kolejne trudne odcinki z tego samego powodu (przerwa < 0,5 km) w jednym wierszu. */
internal fun MainActivity.pokazOstrzezenia() {
    val grupy = ArrayList<WarnGroup>()
    for (s in variants[selected]?.result?.segments.orEmpty().filter { it.warn }) {
        val powod = SurfaceText.reasonFor(s.tags)
        val g = grupy.lastOrNull()
        // A segment merges only into the latest group, and only if it has the same reason and the
        // gap is under 0.5 km. For example, a group starting at km 3.0 with length 0.4 and a next
        // segment at km 3.7 of 300 m give a gap of 0.3, so the group becomes km 3.0 to 4.0, 1.0 km
        // long. A different reason in between starts a new group.
        if (g != null && g.reason == powod && s.kmFromStart - g.fromKm - g.lengthKm < 0.5)
            grupy[grupy.size - 1] = g.copy(lengthKm = s.kmFromStart + s.lengthM / 1000 - g.fromKm, bounds = g.bounds + s.coords)
        else grupy += WarnGroup(s.kmFromStart, s.lengthM / 1000, powod, s.coords)
    }
    b.warnList.removeAllViews()
    for (g in grupy) b.warnList.addView(TextView(this).apply {
        text = "⚠ ${g.reason} · ${kmText(g.lengthKm * 1000)} (od ${kmText(g.fromKm * 1000)})"
        setTextColor(getColor(R.color.navi_text))
        setPadding(0, dp(6), 0, dp(6))
        // Tapping a warning fits the map to the group's coordinates.
        setOnClickListener { fitToRoute(g.bounds) }
    })
    // The header is hidden when there are no warnings.
    b.warnHeader.visibility = if (grupy.isEmpty()) View.GONE else View.VISIBLE
}

/** Linie [geoJson] (z właściwością color) w warstwie [id] nad mapą; warstwa powstaje przy pierwszym użyciu. */
internal fun MainActivity.ustawLinie(id: String, geoJson: String) = b.mapView.getMapAsync { m ->
    m.getStyle { st ->
        st.getSourceAs<GeoJsonSource>(id)?.setGeoJson(geoJson) ?: run {
            // The source and layer are created on first use and only updated later. Line colour
            // comes from each feature's color property.
            st.addSource(GeoJsonSource(id, geoJson))
            st.addLayer(LineLayer(id, id).withProperties(PropertyFactory.lineColor(Expression.get("color")), PropertyFactory.lineWidth(5f)))
        }
    }
}
