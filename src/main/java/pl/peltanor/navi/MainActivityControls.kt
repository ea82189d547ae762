/*
 * Wires the map overlay controls for MainActivity and carries each position fix onward.
 * wireControls runs once and sets click handlers, a camera listener for the compass needle and
 * scale, a layout listener that re-stacks the bottom controls, and a resume observer for night
 * dimming, button captions and the road-debug line. It also starts collecting group members into
 * jezdzcyGrupy. nowyFix runs per fix: it shares the position through grupa and fills or hides the
 * road-debug line. grupa is a NoopGroupService, as its own comment states.
 */
package pl.peltanor.navi

import android.content.Intent
import android.content.res.Configuration
import android.location.Location
import android.net.Uri
import android.view.View
import android.widget.Toast
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import pl.peltanor.navi.domain.GeoPoint
import pl.peltanor.navi.domain.GroupService
import pl.peltanor.navi.domain.NoopGroupService
import pl.peltanor.navi.domain.Rider
import pl.peltanor.navi.domain.RouteSegment
import pl.peltanor.navi.ui.PodpisyGuzikow
import pl.peltanor.navi.ui.StosDolny
import java.util.Locale

/** Udostępnianie pozycji w grupie; bez serwera grup nic nie wysyła, a grupa jest pusta. */
private val grupa: GroupService = NoopGroupService()

/** Ostatnio odebrani członkowie grupy. */
internal var jezdzcyGrupy: List<Rider> = emptyList()
    /**
     * Only this file assigns the list; other code can only read it.
     */
    private set

/** Przyciski mapy (legenda, kompas, zoom, wyśrodkowanie), skala, przyciemnienie, atrybucja, linia diagnostyczna drogi, podpisy, dolny stos i grupa. */
internal fun MainActivity.wireControls() {
    showLegend()
    b.zoomIn.setOnClickListener { map?.animateCamera(CameraUpdateFactory.zoomIn()) }
    b.zoomOut.setOnClickListener { map?.animateCamera(CameraUpdateFactory.zoomOut()) }
    b.compassBtn.setOnClickListener { map?.animateCamera(CameraUpdateFactory.bearingTo(0.0)) }
    b.recenter.setOnClickListener { wysrodkuj() }
    b.osmAttribution.setOnClickListener {
        val url = "https://www.openstreetmap.org/copyright"
        try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
        catch (_: Exception) { Toast.makeText(this, "Nie znaleziono przeglądarki. Adres: $url", Toast.LENGTH_LONG).show() }
    }
    b.mapView.getMapAsync { m ->
        m.addOnCameraMoveListener {
            // The needle turns opposite to the camera bearing, so it keeps pointing north.
            b.compassNeedle.rotation = -m.cameraPosition.bearing.toFloat()
            SkalaView.odswiez(m, b.mapView, b.skala, 100f)
        }
    }
    // The re-stack is posted so it runs after the current layout pass has finished.
    b.root.addOnLayoutChangeListener { v, _, _, _, _, _, _, _, _ -> v.post { StosDolny.uloz(v, dp(8), 0, false) } }
    lifecycle.addObserver(object : DefaultLifecycleObserver {
        override fun onResume(owner: LifecycleOwner) {
            // This is re-read on every resume, so theme, font-scale and debug settings changed
            // elsewhere apply when the screen returns.
            b.nightDim.visibility = if (nocnyMotyw()) View.VISIBLE else View.GONE
            PodpisyGuzikow.dostosuj(b.root, resources.configuration.fontScale)
            // This only hides the line. nowyFix is what shows it, and only while the preference is
            // on.
            if (!Prefs.roadDebug(this@wireControls)) b.roadDebug.visibility = View.GONE
        }
    })
    // Collection runs in lifecycleScope, so it stops when the activity is destroyed.
    lifecycleScope.launch { grupa.observeGroup().collect { jezdzcyGrupy = it } }
}

/**
 * "dark" and "light" force the choice; any other value follows the system night mode.
 */
private fun MainActivity.nocnyMotyw(): Boolean = when (Prefs.mapTheme(this)) {
    "dark" -> true
    "light" -> false
    else -> resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
}

private fun MainActivity.wysrodkuj() {
    val p = gps() ?: run { Toast.makeText(this, "Brak pozycji GPS", Toast.LENGTH_SHORT).show(); return }
    val m = map ?: return
    follow = true
    // The zoom is at least 14, and a closer current zoom is kept.
    m.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(p.lat, p.lon), maxOf(m.cameraPosition.zoom, 14.0)))
}

/** Każdy fix jazdy: pozycja do grupy, a z Prefs.roadDebug tagi bieżącego odcinka w linii diagnostycznej. */
internal fun MainActivity.nowyFix(fix: Location, odcinek: RouteSegment?) {
    grupa.shareLocation(GeoPoint(fix.latitude, fix.longitude))
    // With the preference off, the text is null and the line is hidden. With it on, no current
    // segment shows "poza trasą".
    val tekst = if (Prefs.roadDebug(this)) odcinek?.let { opisOdcinka(it) } ?: "poza trasą" else null
    b.roadDebug.text = tekst
    b.roadDebug.visibility = if (tekst != null) View.VISIBLE else View.GONE
}

/** "km 12,3 · highway=track · surface=gravel" — tagi w kolejności kluczy. */
private fun opisOdcinka(s: RouteSegment): String {
    // Tags are sorted by key. A segment without tags shows "brak tagów" instead. For example,
    // kmFromStart 12.34 begins with "km 12,3".
    val tagi = s.tags.entries.sortedWith(EntryKeyComparator()).map { "${it.key}=${it.value}" }.ifEmpty { listOf("brak tagów") }
    return (listOf("km " + "%.1f".format(Locale.forLanguageTag("pl"), s.kmFromStart)) + tagi).joinToString(" · ")
}
