/*
 * Finds places of the active region near the selected route or around a location. placesAlongRoute
 * projects the route line into flat metres and finds each place's nearest point on it. The nearby
 * list starts with places within 10 km and grows by doubling the radius up to 160 km.
 * showNearbyPlaces builds the first ring and the "further" label, and onLocationClick loads each
 * next ring and inserts its rows above that label. Tapping a row closes the list through
 * nearbyDialog and sets the place as the destination.
 */
package pl.peltanor.navi

import android.location.Location
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import pl.peltanor.navi.data.NoclegStore
import pl.peltanor.navi.domain.GeoPoint
import kotlin.jvm.internal.Ref
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sqrt

/** Pierwszy pierścień listy „w pobliżu” i największy promień „dalej” (m). */
private const val PIERWSZY_M = 10_000.0
/**
 * With doubling, the radii run 10, 20, 40, 80 and 160 km.
 */
private const val MAKS_M = 160_000.0

/** Otwarta lista „w pobliżu”; wybór miejsca ją zamyka. */
private var nearbyDialog: AlertDialog? = null

/** Miejsca do 2 km od wybranej trasy: (miejsce, km trasy, metry od trasy), po km trasy. */
internal suspend fun MainActivity.placesAlongRoute(): List<Triple<NoclegStore.Place, Double, Double>> {
    // No selected route, no active region or no cached places all give an empty list.
    val line = variants[selected]?.line ?: return emptyList()
    val places = NoclegStore.load(this, Prefs.activeRegion(this) ?: return emptyList()) ?: return emptyList()
    return withContext(Dispatchers.Default) {
        // Płaskie metry wokół szerokości startu trasy wystarczą na tę odległość.
        val kx = 111_320.0 * cos(Math.toRadians(line.firstOrNull()?.get(1) ?: 52.0)); val ky = 110_574.0
        val xs = line.map { it[0] * kx }; val ys = line.map { it[1] * ky }
        // cum[i] is the route length in metres up to point i.
        val cum = DoubleArray(line.size)
        for (i in 1 until line.size) cum[i] = cum[i - 1] + hypot(xs[i] - xs[i - 1], ys[i] - ys[i - 1])
        places.mapNotNull { p ->
            val x = p.lng * kx; val y = p.lat * ky
            var best = Double.MAX_VALUE; var along = 0.0
            for (i in 1 until line.size) {
                val dx = xs[i] - xs[i - 1]; val dy = ys[i] - ys[i - 1]; val len2 = dx * dx + dy * dy
                // t is the projection onto the segment, clamped to its ends; a zero-length segment
                // uses its first point. For example, segment (0,0)–(1000,0) and a place at
                // (300,400) give t = 0.3, a distance of 400 m, and along = cum + 300 m.
                val t = if (len2 == 0.0) 0.0 else (((x - xs[i - 1]) * dx + (y - ys[i - 1]) * dy) / len2).coerceIn(0.0, 1.0)
                val d = hypot(xs[i - 1] + t * dx - x, ys[i - 1] + t * dy - y)
                if (d < best) { best = d; along = cum[i - 1] + t * sqrt(len2) }
            }
            // A line with a single point never enters the loop, so best stays at MAX_VALUE and
            // every place is dropped.
            if (best <= 2000.0) Triple(p, along / 1000.0, best) else null
        }.sortedWith(PlacesAlongRouteComparator())
    }
}

/** Miejsca aktywnego regionu w pierścieniu (od, do] metrów wokół [loc], najbliższe najpierw. */
private suspend fun MainActivity.ring(loc: Location, od: Double, doM: Double): List<Pair<NoclegStore.Place, Double>> {
    val region = Prefs.activeRegion(this) ?: return emptyList()
    val wyn = FloatArray(1)
    return NoclegStore.load(this, region).orEmpty().mapNotNull { p ->
        Location.distanceBetween(loc.latitude, loc.longitude, p.lat, p.lng, wyn)
        // The lower bound is exclusive, so consecutive rings never repeat a place. The first ring
        // starts at -1 so that it includes distance 0.
        if (wyn[0] > od && wyn[0] <= doM) p to wyn[0].toDouble() else null
    }.sortedWith(NearbyPlacesComparator())
}

/** Wiersz „nazwa · odległość” na pozycji [at]; stuknięcie ustawia cel. */
private fun MainActivity.placeRow(list: LinearLayout, at: Int, p: NoclegStore.Place, m: Double) {
    list.addView(TextView(this).apply {
        text = "${p.nazwa} · ${kmText(m)}"
        textSize = 15f
        setPadding(dp(20), dp(10), dp(20), dp(10))
        // Closes the open nearby list before setting the destination.
        setOnClickListener { nearbyDialog?.dismiss(); setDestination(GeoPoint(p.lat, p.lng), p.nazwa) }
    }, at)
}

/**
 * Shows the next radius, which is twice m, so at 10 km the label offers up to 20 km. From 160 km
 * on, it says there is nothing further.
 */
private fun dalejText(m: Double) = if (m >= MAKS_M) "Brak dalszych miejsc" else "Dalej: do ${(m * 2 / 1000).toInt()} km"

/** „Dalej” listy w pobliżu: podwaja promień i dopisuje miejsca z nowego pierścienia przed kontrolką. */
internal fun MainActivity.Companion.onLocationClick(lastMid: Ref.DoubleRef, loc: Location, dist: Ref.DoubleRef, empty: Ref.BooleanRef, activity: MainActivity, label: TextView, view: View) {
    val od = dist.element
    // At the cap, a tap does nothing.
    if (od >= MAKS_M) return
    val doM = minOf(od * 2, MAKS_M)
    dist.element = doM
    lastMid.element = (od + doM) / 2
    label.text = "Szukam…"
    activity.lifecycleScope.launch {
        // The clicked view must be a direct child of the list. Rows are inserted at its current
        // index, so they land above it in ascending distance.
        val list = view.parent as LinearLayout
        val nowe = activity.ring(loc, od, doM)
        empty.element = nowe.isEmpty()
        if (nowe.isEmpty()) list.addView(TextView(activity).apply {
            text = "Brak miejsc do ${(doM / 1000).toInt()} km"
            setPadding(activity.dp(20), activity.dp(10), activity.dp(20), activity.dp(10))
        }, list.indexOfChild(view))
        nowe.forEach { (p, m) -> activity.placeRow(list, list.indexOfChild(view), p, m) }
        label.text = dalejText(doM)
    }
}

/** Lista miejsc najbliżej [loc] (do 10 km) z kontrolką „Dalej”. */
internal fun MainActivity.showNearbyPlaces(loc: Location) {
    lifecycleScope.launch {
        val list = LinearLayout(this@showNearbyPlaces).apply { orientation = LinearLayout.VERTICAL }
        val label = TextView(this@showNearbyPlaces).apply {
            text = dalejText(PIERWSZY_M)
            textSize = 15f
            setTextColor(getColor(R.color.advtrip_orange))
            setPadding(dp(20), dp(14), dp(20), dp(14))
        }
        list.addView(label)
        val empty = Ref.BooleanRef()
        // The lower bound is -1, so a place exactly at the location is included.
        val pierwsze = ring(loc, -1.0, PIERWSZY_M)
        empty.element = pierwsze.isEmpty()
        pierwsze.forEach { (p, m) -> placeRow(list, list.indexOfChild(label), p, m) }
        // The radius holder starts at 10 km, so the first tap loads the 10–20 km ring.
        label.setOnClickListener(LocationClickListener(Ref.DoubleRef(), loc, Ref.DoubleRef().apply { element = PIERWSZY_M }, empty, this@showNearbyPlaces, label))
        nearbyDialog = AlertDialog.Builder(this@showNearbyPlaces, R.style.Theme_Navi_Dialog)
            .setTitle(if (pierwsze.isEmpty()) "W pobliżu (brak miejsc do 10 km)" else "W pobliżu")
            .setView(ScrollView(this@showNearbyPlaces).apply { addView(list) })
            .setNegativeButton("Zamknij", null)
            .show()
    }
}
