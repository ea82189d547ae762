/*
 * Drives ride mode from GPS fixes. A ride is one Jazda object holding the guidance engine, the
 * limit sign, the forest-guard checker and per-route progress; null means browsing. Each fix runs
 * naFix in a fixed order: it picks up a newly published route version, updates guidance, the limit
 * sign and the forest guard, then recording, the shared fix hook and the camera. Leaving the route
 * beyond 80 m either reroutes from the current position (at most every 30 s) or announces it once.
 * The camera follows the location component, except that "rajdowy" mode frames the next 3 km of
 * route.
 */
package pl.peltanor.navi

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.drawable.BitmapDrawable
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.SystemClock
import android.view.View
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import kotlin.math.roundToInt
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.location.LocationComponentActivationOptions
import org.maplibre.android.location.modes.CameraMode
import org.maplibre.android.location.modes.RenderMode
import pl.peltanor.navi.domain.GeoPoint
import pl.peltanor.navi.domain.RouteSegment
import pl.peltanor.navi.nav.DrogiLesne
import pl.peltanor.navi.nav.Eta
import pl.peltanor.navi.nav.GuidanceEngine
import pl.peltanor.navi.nav.Limit
import pl.peltanor.navi.nav.ManeuverIcon
import pl.peltanor.navi.nav.NavState
import pl.peltanor.navi.nav.SladPrzejechany
import pl.peltanor.navi.nav.StrazLasu
import pl.peltanor.navi.nav.Zabudowa

// Tryb jazdy: fixy GPS → prowadzenie, głos, znak limitu, Straż Lasu, przeliczanie, kamera.

/** Stan jednej jazdy; [zTrasa] = prowadzenie po opublikowanej trasie (inaczej jazda swobodna). */
private class Jazda(var zTrasa: Boolean) {
    /**
     * Holds all per-ride state; a new instance is created for each ride, so nothing carries over
     * between rides.
     */
    val silnik = GuidanceEngine()
    val limit = Limit()
    var straz: StrazLasu? = null
    var wersja = -1                 // NavShared.routeVersion prowadzonej trasy
    var cum = DoubleArray(0)        // droga narastająca linii (kamera rajdowa)
    var g: GuidanceEngine.Guidance? = null
    var fix: Location? = null
    var segment: RouteSegment? = null
    var znak: Limit.Znak? = null
    var pozaTrasa = false
    /**
     * Starts at half of Long.MIN_VALUE so the first reroute passes the 30 s check and the
     * subtraction cannot overflow.
     */
    var przeliczonoMs = Long.MIN_VALUE / 2
    var dojechal = false
    var zaliczone = 0               // zaliczone punkty trasy (pośrednie + cel)
    var przycieto = -1              // wersja trasy, której zaliczone punkty już usunięto z planu
    var pytano = false              // o zgodę na lokalizację
    var gest = false                // kamera puszczona gestem
}

/** Trwająca jazda (null = tryb przeglądania) i słuchacz GPS. */
private var jazda: Jazda? = null
private var gpsSluch: LocationListener? = null

/**
 * Distance from the route above which the rider is treated as off route.
 */
private const val POZA_TRASA_M = 80.0
/**
 * Minimum time between automatic reroutes.
 */
private const val ODSTEP_PRZELICZANIA_MS = 30_000L

/** „Jedź” (panel i przeglądanie), „Jazda” bez trasy, Stop, głos; haki NavShared dla auta. */
internal fun MainActivity.wireTravel() {
    // File-level state outlives the activity, so it is reset whenever the ride is wired again.
    jazda = null; gpsSluch = null
    b.goBtn.setOnClickListener { jedzTrasa() }
    b.goExploreBtn.setOnClickListener { jedzTrasa() }
    b.freerideBtn.setOnClickListener { zacznijJazde(false) }
    b.stopBtn.setOnClickListener { zakonczJazde() }
    b.voiceBtn.setOnClickListener { przelaczGlos() }
    pokazGlos()
    NavShared.voiceOn = voiceOn
    NavShared.przelaczGlos = { przelaczGlos() }
    // The hook always reports success.
    NavShared.dodajPunktWJezdzie = { lat, lon, nazwa -> dodajPunkt(GeoPoint(lat, lon), nazwa) }
    lifecycle.addObserver(object : DefaultLifecycleObserver {
        // GPS także poza jazdą (start z GPS, pętla, wyśrodkowanie); po oknie zgody aktywność wraca tutaj
        override fun onResume(owner: LifecycleOwner) = sluchajGps()
        // Stops GPS updates and drops the hooks that capture this activity.
        override fun onDestroy(owner: LifecycleOwner) {
            gpsSluch?.let { getSystemService(LocationManager::class.java).removeUpdates(it) }
            gpsSluch = null
            NavShared.przelaczGlos = null; NavShared.dodajPunktWJezdzie = null
        }
    })
}

/** Bieżący fix i odcinek trasy pod nim (null poza jazdą) — dla przycisków oceniania dróg. */
internal fun MainActivity.jazdaTeraz(): Pair<Location, RouteSegment?>? =
    jazda?.let { j -> j.fix?.let { it to j.segment } }

/** Jazda po pokazanej trasie; w trakcie liczenia rusza, gdy trasa będzie gotowa. */
private fun MainActivity.jedzTrasa() {
    // While a route is still computing, the start is deferred: a coroutine polls every 200 ms and
    // starts the ride only if the request is still pending and a route exists.
    if (routing) {
        pendingTravelAfterRoute = true
        lifecycleScope.launch {
            while (routing) delay(200)
            if (pendingTravelAfterRoute && variants[selected] != null) zacznijJazde(true)
            pendingTravelAfterRoute = false
        }
    } else if (variants[selected] != null) zacznijJazde(true)
    else Toast.makeText(this, "Najpierw wyznacz trasę", Toast.LENGTH_SHORT).show()
}

internal fun MainActivity.zacznijJazde(zTrasa: Boolean) {
    // Only one ride can run at a time; repeated taps are ignored.
    if (jazda != null) return
    val j = Jazda(zTrasa).also { jazda = it }
    j.silnik.fullAnnouncements = Prefs.voiceFull(this)
    // A free ride still records the current route version, so the first fix does not treat the
    // existing route as new; a route published later switches the ride to guided mode.
    if (zTrasa) ustawTrase(j) else j.wersja = NavShared.routeVersion
    val region = Prefs.activeRegion(this)
    if (Prefs.limitZgadywanie(this)) j.limit.zabudowa = Zabudowa.dlaRegionu(this, region)
    // The forest mask loads in the background; straz stays null until then, and fixes skip that
    // check.
    if (region != null) lifecycleScope.launch { j.straz = StrazLasu(loadMaskaLasowDirect(region)) }
    for (v in listOf(b.panel, b.exploreActions, b.routeSummary)) v.visibility = View.GONE
    b.travelBar.visibility = View.VISIBLE
    b.rateButtons.visibility = if (Prefs.ratingMode(this)) View.VISIBLE else View.GONE
    b.routeProgress.visibility = if (j.zTrasa) View.VISIBLE else View.GONE
    b.instr.text = if (j.zTrasa) "Czekam na GPS…" else "Jazda swobodna"
    b.nextTurn.text = ""; b.travelInfo.text = ""
    follow = true
    // Recording starts before GPS is requested, so the first fix is recorded.
    zacznijNagrywanie()
    kameraJazdy()
    sluchajGps()
}

internal fun MainActivity.zakonczJazde() {
    jazda ?: return
    // Clearing jazda first means later fixes only update the last known position.
    jazda = null
    b.travelBar.visibility = View.GONE
    b.roadDebug.visibility = View.GONE
    b.exploreActions.visibility = View.VISIBLE
    b.znakLimitu.ustaw(null)
    updateRouteSummary()
    map?.let { m ->
        if (m.locationComponent.isLocationComponentActivated) m.locationComponent.cameraMode = CameraMode.NONE
        m.easeCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.Builder(m.cameraPosition).tilt(0.0).bearing(0.0).build()))
    }
    // Ending the recording last may open the ride summary over the restored browse UI.
    zakonczNagrywanie()
}

/** Słucha GPS, gdy jest zgoda; o zgodę pyta raz na jazdę. */
private fun MainActivity.sluchajGps() {
    // One listener is enough; repeated resumes do not register more.
    if (gpsSluch != null) return
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
        // Without permission outside a ride this returns quietly; it asks only during a ride, and
        // only once per ride.
        val j = jazda ?: return
        b.instr.text = "Brak zgody na lokalizację"
        if (!j.pytano) ActivityCompat.requestPermissions(this,
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), 1)
        j.pytano = true
        return
    }
    val l = LocationListener { naFix(it) }.also { gpsSluch = it }
    // GPS updates at most once per second, with no minimum distance.
    getSystemService(LocationManager::class.java).requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, l)
}

/** Prowadzona trasa = to, co opublikowano w NavShared (też po przeliczeniu i dodaniu punktu). */
private fun MainActivity.ustawTrase(j: Jazda) {
    j.wersja = NavShared.routeVersion
    val line = NavShared.routeLine
    j.zTrasa = line.size >= 2
    // The destination is appended as [lon, lat] after the waypoints, so the engine counts it as
    // the last point to reach.
    if (j.zTrasa) j.silnik.setRoute(line, NavShared.hints, NavShared.waypoints + listOf(doubleArrayOf(NavShared.destLon, NavShared.destLat)))
    else j.silnik.clear()
    j.cum = SladPrzejechany.cum(line)
    // Per-route progress is reset so arrival and reached points from the old route do not carry
    // over.
    j.limit.reset(); j.pozaTrasa = false; j.dojechal = false; j.zaliczone = 0
    b.routeSummary.visibility = View.GONE
    b.routeProgress.visibility = if (j.zTrasa) View.VISIBLE else View.GONE
}

/** Jeden fix GPS: pozycja zawsze; w jeździe prowadzenie, znak, Straż Lasu, nagrywanie, kamera. */
internal fun MainActivity.naFix(loc: Location) {
    // The position is stored even when no ride is active.
    lastLocation = loc; NavState.location = loc
    val j = jazda ?: return
    if (NavShared.routeVersion != j.wersja) ustawTrase(j)
    val g = if (j.zTrasa) j.silnik.update(loc) else null
    val segs = NavShared.segments
    // Guidance beyond 80 m off route is not used for the segment or the forest check.
    val naTrasie = g?.takeIf { it.offRouteM <= POZA_TRASA_M }
    j.g = g; j.fix = loc
    // Takes the last segment starting at or before the current progress; with segments at 0, 2.5
    // and 7 km and progress 4 000 m, it picks the 2.5 km one.
    j.segment = naTrasie?.let { n -> segs.lastOrNull { it.kmFromStart * 1000 <= n.progressM } }
    if (g != null) prowadz(j, g) else {
        b.nextTurn.setCompoundDrawables(null, null, null, null)
        // Free ride shows the speed; 13.9 m/s displays as 50.
        b.nextTurn.text = "${(loc.speed * 3.6).roundToInt()}"
        b.travelInfo.text = "km/h"
    }
    pokazLimit(j, g)
    // A non-null result is a warning text, which is both spoken and shown.
    j.straz?.onFix(loc.longitude, loc.latitude, naTrasie?.let { DrogiLesne.tagiOdcinka(segs, it.progressM) })?.let {
        speak(it)
        Toast.makeText(this, it, Toast.LENGTH_LONG).show()
    }
    nagrajFix(loc, j.segment)
    nowyFix(loc, j.segment)
    kamera(j, loc)
}

private fun MainActivity.prowadz(j: Jazda, g: GuidanceEngine.Guidance) {
    val h = g.maneuver
    val ikona = ManeuverIcon.bitmap(this, h?.command ?: 100, 24f)
    b.nextTurn.setCompoundDrawablesWithIntrinsicBounds(null, BitmapDrawable(resources, ikona), null, null)
    // Shows the distance to the next maneuver, or to the destination when there is none.
    b.nextTurn.text = kmText(if (h != null) g.distToManeuverM else g.distToDestM)
    // Arrival is latched for the current route; only a new route version clears it.
    if (g.finalArrival) j.dojechal = true
    b.instr.text = when {
        j.dojechal -> "Jesteś na miejscu"
        g.offRouteM > POZA_TRASA_M -> "Poza trasą · ${kmText(g.offRouteM)}"
        h != null -> h.text
        else -> "Prosto do celu"
    }
    val min = Eta.remainingMinutes(this, NavShared.segments, g.progressM, g.distToDestM, g.avgSpeedMps)
    // An ETA of 135 minutes shows as "2 h 15 min".
    b.travelInfo.text = "${kmText(g.distToDestM)} · ${if (min >= 60) "${min / 60} h ${min % 60} min" else "$min min"}"
    // Progress in tenths of a percent: 3 000 m done with 7 000 m left gives 300; the floor of 1 m
    // avoids dividing by zero.
    b.routeProgress.progress = (1000 * g.progressM / (g.progressM + g.distToDestM).coerceAtLeast(1.0)).toInt()
    g.speakNow?.let { speak(it) }
    if (g.arrivedWaypoint) Toast.makeText(this, "Punkt trasy zaliczony", Toast.LENGTH_SHORT).show()
    j.zaliczone = g.reachedWaypoints
    // After arrival no off-route handling or reroute runs.
    if (!j.dojechal) zjazdZTrasy(j, g)
}

/** Poza trasą dalej niż próg: przeliczenie od pozycji (Prefs.autoReroute) albo sam komunikat. */
private fun MainActivity.zjazdZTrasy(j: Jazda, g: GuidanceEngine.Guidance) {
    // Coming back within range clears the flag, so the next departure is announced again.
    if (g.offRouteM <= POZA_TRASA_M) { j.pozaTrasa = false; return }
    // No reroute starts while another computation runs.
    if (routing) return
    val teraz = SystemClock.elapsedRealtime()
    if (Prefs.autoReroute(this) && destPoint != null) {
        // At most one automatic reroute every 30 s.
        if (teraz - j.przeliczonoMs < ODSTEP_PRZELICZANIA_MS) return
        j.przeliczonoMs = teraz
        speak("Przeliczam trasę")
        odPozycji(j)
        computeRoute()
    } else if (!j.pozaTrasa) speak("Zjechałeś z trasy")
    j.pozaTrasa = true
}

/** Plan od bieżącej pozycji: bez startu z mapy i bez zaliczonych punktów pośrednich. */
private fun MainActivity.odPozycji(j: Jazda) {
    // Clearing the start point leaves the plan without a start taken from the map.
    startPoint = null
    // po nieudanym przeliczeniu prowadzenie dalej liczy punkty starej trasy: nie usuwać ich drugi raz
    if (j.przycieto != NavShared.routeVersion) repeat(minOf(j.zaliczone, waypoints.size)) { waypoints.removeAt(0) }
    j.przycieto = NavShared.routeVersion
    // The reached count is reset once the reached points are out of the plan.
    j.zaliczone = 0
}

/** NavShared.dodajPunktWJezdzie: punkt jako następny do odwiedzenia (bez celu — jako cel) i przeliczenie. */
private fun MainActivity.dodajPunkt(p: GeoPoint, nazwa: String): Boolean {
    jazda?.let { odPozycji(it) }
    // With no destination the point becomes the destination; otherwise it is inserted as the next
    // waypoint and the route is recomputed.
    if (destPoint == null) setDestination(p, nazwa)
    else { waypoints.add(0, p); computeRoute() }
    return true
}

private fun MainActivity.pokazLimit(j: Jazda, g: GuidanceEngine.Guidance?) {
    // The sign is computed only on a guided ride with the sign setting on; otherwise it is
    // cleared.
    val z = if (g != null && Prefs.limitZnak(this)) j.limit.aktualny(NavShared.segments, g.progressM, g.offRouteM) else null
    b.znakLimitu.ustaw(z)
    b.znakLimitu.contentDescription = z?.kmh?.let { "Ograniczenie $it km/h" } ?: if (z?.teren == true) "Teren" else null
    // The sign flashes only when a number appears or changes, not on every fix.
    if (z?.kmh != null && z.kmh != j.znak?.kmh) b.znakLimitu.mignij()
    j.znak = z
}

private fun MainActivity.przelaczGlos(): Boolean {
    voiceOn = !voiceOn
    NavShared.voiceOn = voiceOn
    pokazGlos()
    return voiceOn
}

private fun MainActivity.pokazGlos() =
    b.voiceBtn.setIconResource(if (voiceOn) R.drawable.ic_volume_up else R.drawable.ic_volume_off)

/**
 * Rally framing applies only to a guided ride.
 */
private fun MainActivity.rajdowy() = Prefs.travelCamMode(this) == "rajdowy" && jazda?.zTrasa == true

/** Komponent położenia: prowadzenie śledzi fix (obrót wg Prefs), rajdowy nie; po przejściu — widok jazdy. */
private fun MainActivity.kameraJazdy() {
    val m = map ?: return
    val st = m.style ?: return
    val lc = m.locationComponent
    if (!lc.isLocationComponentActivated)
        // The built-in location engine is off because each fix is pushed in by hand with
        // forceLocationUpdate.
        lc.activateLocationComponent(LocationComponentActivationOptions.builder(this, st).useDefaultLocationEngine(false).build())
    lc.isLocationComponentEnabled = true
    lc.renderMode = RenderMode.GPS
    val tryb = when {
        rajdowy() -> CameraMode.NONE
        Prefs.rotateMap(this) -> CameraMode.TRACKING_GPS
        else -> CameraMode.TRACKING_GPS_NORTH
    }
    // Once the camera mode transition ends, widok applies the ride zoom, tilt or rally framing.
    lc.setCameraMode(tryb, ApplyTravelCameraListener { widok() })
}

/** Widok jazdy: prowadzenie — zapamiętany zoom i pochylenie; rajdowy — pozycja i 3 km trasy przed nią. */
private fun MainActivity.widok() {
    val m = map ?: return
    val j = jazda ?: return
    // After a user gesture the view is left alone until re-centred.
    if (!follow) return
    if (rajdowy()) {
        val s = j.g?.progressM ?: 0.0
        // Keeps route points whose cumulative distance lies between the current progress and 3 km
        // ahead, e.g. 5 000–8 000 m, and adds the current fix.
        val pts = NavShared.routeLine.filterIndexed { i, _ -> j.cum.getOrNull(i)?.let { it >= s && it <= s + 3000 } == true }
            .map { LatLng(it[1], it[0]) } + listOfNotNull(j.fix?.let { LatLng(it.latitude, it.longitude) })
        // Framing needs at least two points, with 64 dp padding and an 800 ms animation.
        if (pts.size >= 2) m.easeCamera(CameraUpdateFactory.newLatLngBounds(LatLngBounds.Builder().includes(pts).build(), dp(64)), 800)
        return
    }
    // Guided view uses the remembered zoom, a 50° tilt when enabled, and north-up unless rotation
    // is on.
    val cel = CameraPosition.Builder(m.cameraPosition).zoom(Prefs.zoomProwadzenie(this).toDouble())
        .tilt(if (Prefs.tiltMap(this)) 50.0 else 0.0)
    if (!Prefs.rotateMap(this)) cel.bearing(0.0)
    m.easeCamera(CameraUpdateFactory.newCameraPosition(cel.build()), 600)
}

/** Kamera na fix: gest (follow = false) zatrzymuje śledzenie aż do „wyśrodkuj” (follow = true, MainActivityControls). */
private fun MainActivity.kamera(j: Jazda, loc: Location) {
    val m = map ?: return
    val lc = m.locationComponent
    // A gesture cleared follow, so tracking stops and the gesture is remembered.
    if (!follow) { j.gest = true; if (lc.cameraMode != CameraMode.NONE) lc.cameraMode = CameraMode.NONE }
    else if (j.gest || !lc.isLocationComponentActivated) {
        // po wyśrodkowaniu: zoom wybrany gestem zostaje zapamiętany
        if (j.gest && !rajdowy()) Prefs.setZoomProwadzenie(this, m.cameraPosition.zoom.coerceIn(13.0, 19.0).toFloat())
        j.gest = false
        // Re-applying the camera setup resumes tracking after a gesture, or activates the
        // component if that was not yet possible.
        kameraJazdy()
    }
    // Pushes the fix into the location component, since its own engine is disabled.
    if (lc.isLocationComponentActivated) lc.forceLocationUpdate(loc)
    // Rally mode has no camera tracking, so it re-frames on every fix.
    if (follow && rajdowy()) widok()
}
