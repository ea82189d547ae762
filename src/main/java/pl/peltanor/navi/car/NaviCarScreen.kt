/*
 * Shows the phone's current route on the car display. An offscreen MapLibre map, sized to the car
 * surface, draws the route line and place circles, and a navigation template shows the next
 * maneuver with its distance. Route data comes from NavShared and the last fix from NavState. A
 * surface callback creates and tears down the map, while a lifecycle observer registers the
 * route-change callback and a 2-second loop that recenters the camera and calls invalidate(), only
 * between start and stop. Each invalidate() rebuilds the template, and the guidance engine is
 * reloaded only when NavShared.routeVersion changes.
 */
package pl.peltanor.navi.car

import android.location.Location
import android.os.Handler
import android.os.Looper
import android.view.View

import androidx.car.app.AppManager
import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.SurfaceCallback
import androidx.car.app.SurfaceContainer
import androidx.car.app.model.Action
import androidx.car.app.model.ActionStrip
import androidx.car.app.model.CarIcon
import androidx.car.app.model.Distance
import androidx.car.app.model.ItemList
import androidx.car.app.model.ListTemplate
import androidx.car.app.model.Row
import androidx.car.app.model.Template
import androidx.car.app.navigation.model.Maneuver
import androidx.car.app.navigation.model.NavigationTemplate
import androidx.car.app.navigation.model.RoutingInfo
import androidx.car.app.navigation.model.Step
import androidx.core.graphics.drawable.IconCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope

import kotlinx.coroutines.launch

import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style
import org.maplibre.android.style.layers.CircleLayer
import org.maplibre.android.style.layers.LineLayer
import org.maplibre.android.style.layers.Property
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.sources.GeoJsonSource

import pl.peltanor.navi.NavShared
import pl.peltanor.navi.PUSTA_KOLEKCJA
import pl.peltanor.navi.Prefs
import pl.peltanor.navi.data.DataManager
import pl.peltanor.navi.data.NoclegStore
import pl.peltanor.navi.domain.VoiceHint
import pl.peltanor.navi.nav.GuidanceEngine
import pl.peltanor.navi.nav.ManeuverIcon
import pl.peltanor.navi.nav.NavState

/** Ekran Android Auto: mapa z trasą i miejscami, następny manewr, lista miejsc i głos. */
class NaviCarScreen(carContext: CarContext) : Screen(carContext) {

    /**
     * Main-thread handler. The refresh loop runs on it and the route-change callback posts through
     * it, so map updates and invalidate() run on the main thread whichever thread calls that
     * callback.
     */
    internal val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Set once getMapAsync delivers the map and cleared when the surface goes away. The style
     * callback compares against it to drop a load that belongs to a map already torn down.
     */
    internal var maplibre: MapLibreMap? = null
    /**
     * True only after the style has its sources and layers; reset to false together with the
     * surface.
     */
    internal var rendererGotowy = false
    /**
     * Places that MiejscaScreen sorts and shows; while this is empty, that list shows its no-items
     * message.
     */
    internal var miejscaNaMapie: List<NoclegStore.Place> = emptyList()

    private var mapView: MapView? = null
    /**
     * Route source of the current style. It is null before the style loads and after the surface
     * is destroyed, and rysujTrase does nothing while it is null.
     */
    private var trasaSource: GeoJsonSource? = null
    /** Następny manewr liczony jak w telefonie: rzut pozycji na linię trasy, dystans wzdłuż niej. */
    private val silnik = GuidanceEngine()
    /**
     * The routeVersion last loaded into silnik; -1 until the first route is loaded.
     */
    private var wersjaTrasy = -1
    /**
     * Kept as one stored lambda so onStop can recognise its own registration by identity. It posts
     * to the main handler, then redraws the route and rebuilds the template.
     */
    private val naZmianeTrasy: () -> Unit = { mainHandler.post { rysujTrase(); invalidate() } }

    // Co 2 s kamera idzie za pozycją, a szablon odświeża odległość do manewru.
    private val odswiez = object : Runnable {
        override fun run() {
            // newLatLng keeps the current zoom; without a fix only the template is refreshed.
            NavState.location?.let { l -> maplibre?.moveCamera(CameraUpdateFactory.newLatLng(LatLng(l.latitude, l.longitude))) }
            invalidate()
            // Reschedules itself every 2000 ms; the loop stops only when onStop removes the
            // callback.
            mainHandler.postDelayed(this, 2000)
        }
    }

    init {
        carContext.getCarService(AppManager::class.java).setSurfaceCallback(object : SurfaceCallback {
            override fun onSurfaceAvailable(sc: SurfaceContainer) = utworzMape(sc)
            override fun onSurfaceDestroyed(sc: SurfaceContainer) {
                // References are cleared before the view is destroyed, so a still-pending style
                // callback fails its maplibre check and rysujTrase returns early. The view then
                // gets pause, stop and destroy, the reverse of the calls in utworzMape.
                maplibre = null; rendererGotowy = false; trasaSource = null
                mapView?.apply { onPause(); onStop(); onDestroy() }
                mapView = null
            }
        })
        lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onStart(owner: LifecycleOwner) {
                NavShared.ustawEkranAuta(true)
                // Taking over onRouteChange replaces any callback registered before; the first
                // refresh runs 2 s after start.
                NavShared.onRouteChange = naZmianeTrasy
                mainHandler.postDelayed(odswiez, 2000)
            }
            override fun onStop(owner: LifecycleOwner) {
                NavShared.ustawEkranAuta(false)
                // Clears the slot only if it still holds this screen's lambda, so a callback
                // registered later by someone else stays in place.
                if (NavShared.onRouteChange === naZmianeTrasy) NavShared.onRouteChange = null
                mainHandler.removeCallbacks(odswiez)
            }
        })
    }

    /** Mapa poza ekranem o rozmiarze powierzchni auta. */
    private fun utworzMape(sc: SurfaceContainer) {
        // The MapView is never attached to a window, so it is measured and laid out by hand to
        // exactly the surface size, then driven through create, start and resume in that order.
        val mv = MapView(carContext)
        mv.measure(View.MeasureSpec.makeMeasureSpec(sc.width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(sc.height, View.MeasureSpec.EXACTLY))
        mv.layout(0, 0, sc.width, sc.height)
        mv.onCreate(null); mv.onStart(); mv.onResume()
        mapView = mv
        // Scale factor for line widths and radii, taken from surface size and density, where
        // density is dpi/160 (240 dpi gives 1.5). A scale of 2 draws the route 12 wide and circles
        // with radius 10.
        val skala = SkalaGlowicy.skala(sc.width, sc.height, sc.dpi / 160f)
        mv.getMapAsync { map ->
            maplibre = map
            val dm = DataManager(carContext)
            // The style JSON is built by DataManager from the style asset chosen in preferences
            // and a map source URI.
            map.setStyle(Style.Builder().fromJson(dm.styleJson(Prefs.styleAsset(carContext), dm.mapSourceUri(null, true)))) { style ->
                if (maplibre !== map) return@setStyle
                // Reached only if no teardown replaced this map while the style loaded. Sources
                // are added before the layers that name them: "trasa-linia" reads "trasa" and
                // "poi-punkty" reads "poi".
                val trasa = GeoJsonSource("trasa")
                val poi = GeoJsonSource("poi")
                style.addSource(trasa); style.addSource(poi)
                style.addLayer(LineLayer("trasa-linia", "trasa").withProperties(
                    PropertyFactory.lineColor("#1E88E5"), PropertyFactory.lineWidth(6f * skala),
                    PropertyFactory.lineCap(Property.LINE_CAP_ROUND), PropertyFactory.lineJoin(Property.LINE_JOIN_ROUND)))
                style.addLayer(CircleLayer("poi-punkty", "poi").withProperties(
                    PropertyFactory.circleColor("#2E7D32"), PropertyFactory.circleRadius(5f * skala),
                    PropertyFactory.circleStrokeColor("#FFFFFF"), PropertyFactory.circleStrokeWidth(1.5f * skala)))
                // Published only now that the layers exist, so route changes before this point
                // drew nothing; the rysujTrase call below catches up.
                trasaSource = trasa
                rendererGotowy = true
                val l = NavState.location
                // Zoom comes from preferences. With a fix the camera also centres on it; without
                // one only the zoom is set, and the 2-second loop centres the camera once a fix
                // exists.
                val zoom = Prefs.aaZoomProwadzenie(carContext).toDouble()
                map.moveCamera(if (l != null) CameraUpdateFactory.newLatLngZoom(LatLng(l.latitude, l.longitude), zoom)
                    else CameraUpdateFactory.zoomTo(zoom))
                rysujTrase()
                // Places load in lifecycleScope and only when a region is active. The poi source
                // is passed in directly, since no field keeps it.
                Prefs.activeRegion(carContext)?.let { region -> lifecycleScope.launch { loadPois(region, poi) } }
            }
        }
    }

    /** Trasa z NavShared: jej GeoJSON, a bez niego linia (lon, lat). */
    private fun rysujTrase() {
        val src = trasaSource ?: return
        val linia = NavShared.routeLine
        // Precedence: NavShared.routeGeoJson as is; else an empty collection when routeLine has no
        // points; else a LineString from routeLine, taking index 0 then 1 of each point. Example:
        // points (17.5, 52.5) and (17.52, 52.52) give
        // {"type":"LineString","coordinates":[[17.5,52.5],[17.52,52.52]]}.
        src.setGeoJson(NavShared.routeGeoJson ?: if (linia.isEmpty()) PUSTA_KOLEKCJA
            else linia.joinToString(",", """{"type":"LineString","coordinates":[""", "]}") { "[${it[0]},${it[1]}]" })
    }

    /**
     * Called again after every invalidate(), so each 2-second tick and each route change rebuilds
     * the strip and the next step.
     */
    override fun onGetTemplate(): Template {
        val akcje = ActionStrip.Builder()
            .addAction(Action.Builder().setTitle("Miejsca")
                .setOnClickListener { screenManager.push(MiejscaScreen()) }.build())
            .addAction(Action.Builder().setTitle(if (NavShared.voiceOn) "Głos wł." else "Głos wył.")
                .setOnClickListener {
                    // Uses the value returned by NavShared.przelaczGlos when that is set and
                    // returns non-null; otherwise it just flips voiceOn. invalidate() then
                    // relabels the button.
                    NavShared.voiceOn = NavShared.przelaczGlos?.invoke() ?: !NavShared.voiceOn
                    invalidate()
                }.build())
            .build()
        val szablon = NavigationTemplate.Builder().setActionStrip(akcje)
        // Without a maneuver the template has only the action strip and no routing info.
        nastepnyManewr()?.let { (h, m) ->
            val ikona = CarIcon.Builder(IconCompat.createWithBitmap(ManeuverIcon.bitmap(carContext, h.command))).build()
            // An empty hint text shows "Jedź trasą" instead.
            val krok = Step.Builder(h.text.ifEmpty { "Jedź trasą" })
                .setManeuver(Maneuver.Builder(typManewru(h.command)).setIcon(ikona).build()).build()
            // Metres below 1000 and kilometres from 1000 up: 850 m stays 850 m, while 2500 m
            // becomes 2.5 km.
            val dystans = if (m >= 1000) Distance.create(m / 1000, Distance.UNIT_KILOMETERS)
                else Distance.create(m, Distance.UNIT_METERS)
            szablon.setNavigationInfo(RoutingInfo.Builder().setCurrentStep(krok, dystans).build())
        }
        return szablon.build()
    }

    /** Nadchodząca wskazówka i dystans do niej wzdłuż trasy (m); null bez pozycji albo trasy. */
    private fun nastepnyManewr(): Pair<VoiceHint, Double>? {
        // No route line means no guidance, and the engine is not touched.
        if (NavShared.routeLine.isEmpty()) return null
        // The engine is reloaded only when routeVersion changes, not on every template rebuild.
        // Its targets are the waypoints plus the destination, appended as (destLon, destLat).
        if (wersjaTrasy != NavShared.routeVersion) {
            wersjaTrasy = NavShared.routeVersion
            silnik.setRoute(NavShared.routeLine, NavShared.hints, NavShared.waypoints + listOf(doubleArrayOf(NavShared.destLon, NavShared.destLat)))
        }
        // Null when there is no fix, when update returns null, or when the result has no maneuver.
        val g = silnik.update(NavState.location ?: return null) ?: return null
        return (g.maneuver ?: return null) to g.distToManeuverM
    }

    /**
     * Maps hint command codes to car maneuver types as listed. Several codes share a type (17
     * gives KEEP_LEFT like 8), and any unlisted code falls to STRAIGHT.
     */
    private fun typManewru(cmd: Int): Int = when (cmd) {
        2 -> Maneuver.TYPE_TURN_NORMAL_LEFT
        3 -> Maneuver.TYPE_TURN_SLIGHT_LEFT
        8, 17 -> Maneuver.TYPE_KEEP_LEFT
        4 -> Maneuver.TYPE_TURN_SHARP_LEFT
        5 -> Maneuver.TYPE_TURN_NORMAL_RIGHT
        6 -> Maneuver.TYPE_TURN_SLIGHT_RIGHT
        9, 18 -> Maneuver.TYPE_KEEP_RIGHT
        7 -> Maneuver.TYPE_TURN_SHARP_RIGHT
        10, 11, 15 -> Maneuver.TYPE_U_TURN_LEFT
        13, 14 -> Maneuver.TYPE_ROUNDABOUT_ENTER_CCW
        100 -> Maneuver.TYPE_DESTINATION
        else -> Maneuver.TYPE_STRAIGHT
    }

    /**
     * Straight-line distance in metres from the fix to a point; distanceBetween writes it into the
     * first slot of the float array.
     */
    private fun odl(l: Location, lat: Double, lon: Double): Double {
        val wyn = FloatArray(1)
        Location.distanceBetween(l.latitude, l.longitude, lat, lon, wyn)
        return wyn[0].toDouble()
    }

    /** Lista najbliższych miejsc z mapy; wiersz otwiera szczegóły miejsca. */
    private inner class MiejscaScreen : Screen(this@NaviCarScreen.carContext) {
        override fun onGetTemplate(): Template {
            val l = NavState.location
            val region = Prefs.activeRegion(carContext).orEmpty()
            val lista = ItemList.Builder().setNoItemsMessage("Brak miejsc — pobierz region w telefonie")
            // Nearest first when a fix exists, otherwise in stored order; only the first 6 become
            // rows.
            val miejsca = if (l == null) miejscaNaMapie else miejscaNaMapie.sortedBy { odl(l, it.lat, it.lng) }
            for (p in miejsca.take(6)) {
                // A blank name shows as "Miejsce"; tapping the row pushes the place's detail
                // screen with the active region.
                val wiersz = Row.Builder().setTitle(p.nazwa.ifEmpty { "Miejsce" })
                    .setOnClickListener { screenManager.push(MiejsceCarScreen(carContext, p, region)) }
                // Row text joins the type description and the distance with " · ", dropping
                // whichever is missing. 2345 m prints as 2.3 km with the default locale's decimal
                // mark, and with neither part no text is added.
                val opis = listOfNotNull(p.typOpis.ifEmpty { null },
                    l?.let { "%.1f km".format(odl(it, p.lat, p.lng) / 1000) }).joinToString(" · ")
                if (opis.isNotEmpty()) wiersz.addText(opis)
                lista.addItem(wiersz.build())
            }
            return ListTemplate.Builder().setSingleList(lista.build())
                .setTitle("Miejsca w pobliżu").setHeaderAction(Action.BACK).build()
        }
    }
}
