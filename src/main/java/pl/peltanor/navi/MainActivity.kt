/*
 * Hosts the map, route planning, the A/B/C variant chips and the route summary. onCreate sets up
 * MapLibre, the bundled data files, the BRouter engine, speech, the map style and gesture
 * listeners, and restores the sliders and the last route before calling the wire* setup functions.
 * computeRoute and startLoopVariants both bump variantGen, and any result whose captured
 * generation no longer matches is dropped. A finished route lands in variants and goes through
 * applySelected, which draws it, publishes it through NavShared, saves it to Prefs and starts the
 * access-restriction check. All drawing goes through two GeoJSON sources, "route" and "ghosts",
 * whose features are built as strings by linia and kolekcja.
 */
package pl.peltanor.navi

import android.content.res.ColorStateList
import android.location.Location
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject
import org.maplibre.android.MapLibre
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.Style
import org.maplibre.android.style.expressions.Expression
import org.maplibre.android.style.layers.LineLayer
import org.maplibre.android.style.layers.Property
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.sources.GeoJsonSource
import pl.peltanor.navi.data.Config
import pl.peltanor.navi.data.DataManager
import pl.peltanor.navi.data.NoclegStore
import pl.peltanor.navi.databinding.ActivityMainBinding
import pl.peltanor.navi.domain.GeoPoint
import pl.peltanor.navi.domain.RouteProfile
import pl.peltanor.navi.domain.RouteResult
import pl.peltanor.navi.nav.Eta
import pl.peltanor.navi.nav.SladPrzejechany
import pl.peltanor.navi.routing.BRouterEngine
import pl.peltanor.navi.routing.SurfaceText
import pl.peltanor.navi.ui.Wciecia

/**
 * This colour is used for the route when it is not coloured by surface.
 */
private const val KOLOR_TRASY = "#e8741e"
/**
 * This colour is used for the unselected variants and for the already-travelled part of the route.
 */
private const val KOLOR_DUCHA = "#7a8492"

/** Ekran główny: mapa, planowanie trasy, warianty (chipy A/B/C) i podsumowanie trasy. */
class MainActivity : AppCompatActivity() {
    /**
     * These members are public because the extension functions in the other MainActivity files
     * read and write them.
     */
    lateinit var b: ActivityMainBinding
    var map: MapLibreMap? = null
    lateinit var engine: BRouterEngine
    lateinit var dm: DataManager
    /**
     * The mutex runs route calculations one at a time. A request waiting behind it checks its
     * generation once it gets the lock.
     */
    val routingMutex = Mutex()
    var routing = false
    /**
     * This is the generation counter. Each new calculation increments it, and coroutines compare
     * the value they captured against it before using their result.
     */
    var variantGen = 0
    /**
     * There are three variant slots, A, B and C. A null slot is empty, and selected indexes into
     * this array.
     */
    val variants = arrayOfNulls<Variant>(3)
    var selected = 0
    var voiceOn = false
    var pendingTravelAfterRoute = false
    var biasBeforeDrag = -1
    var terrainBeforeDrag = -1
    /**
     * This holds the "generation/slot/distance" signature of the most recently shown variant, set
     * in applySelected.
     */
    var zakazyDlaTrasy: String? = null
    var zakazyTekst: String? = null
    var startPoint: GeoPoint? = null
    var destPoint: GeoPoint? = null
    var destName: String? = null
    val waypoints = ArrayList<GeoPoint>()
    var lastLocation: Location? = null
    /** Kamera idzie za pozycją, dopóki użytkownik nie ruszy mapy gestem. */
    var follow = true
    private var tts: TextToSpeech? = null
    private lateinit var kolorWyniku: ColorStateList
    // linia, jej droga narastająca i powtórki — do śladu przejechanego
    private var slad: Triple<List<DoubleArray>, DoubleArray, DoubleArray>? = null

    /**
     * line holds [lon, lat] pairs. biasPct is the slider value the variant was computed with, and
     * it is saved with the route.
     */
    class Variant(val biasPct: Int, val result: RouteResult, val line: List<DoubleArray>, val label: String)
    class PozycjaMiejsca(val p: NoclegStore.Place, val kmTrasy: Double?, val odPunktu: Double?, val odTrasy: Double?)

    /**
     * The companion is empty, but it has to exist so that extensions such as rebuildListCallback
     * can be declared on MainActivity.Companion.
     */
    companion object {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // MapLibre must be initialised before the layout containing the MapView is inflated.
        MapLibre.getInstance(this)
        b = ActivityMainBinding.inflate(layoutInflater)
        setContentView(b.root)
        Wciecia.caly(b.root)
        // The default text colour is kept so that computeRoute can undo the red colour set by
        // bladWyniku.
        kolorWyniku = b.result.textColors

        dm = DataManager(this)
        // pierwsze uruchomienie: profil, lookups i nogo z assetów
        if (Config.bundled.any { !dm.file(it).exists() }) dm.copyBundledFiles()
        engine = BRouterEngine(dm.segmentsDir(), dm.profileFile(), dm.file("nogos.json"), this)
        voiceOn = Prefs.voiceDefault(this)
        // The Polish voice is set only when the engine reports SUCCESS. Until then, or on failure,
        // speak uses the engine's default language.
        tts = TextToSpeech(this) { if (it == TextToSpeech.SUCCESS) tts?.language = Locale.forLanguageTag("pl-PL") }

        b.mapView.onCreate(savedInstanceState)
        b.mapView.getMapAsync { m ->
            map = m
            wczytajStyl(m)
            // Any move, rotate or scale gesture stops the camera from following the position.
            // wysrodkuj turns following back on.
            val gest = { follow = false }
            m.addOnMoveListener(WireCamMoveListener(gest))
            m.addOnRotateListener(WireCamRotateListener(gest))
            m.addOnScaleListener(WireCamScaleListener(gest))
        }
        wireRegion()
        wireNocleg()

        b.searchInput.addTextChangedListener(SearchTextWatcher(b.searchClear, this))
        b.searchClear.setOnClickListener { b.searchInput.setText("") }
        b.bias.setOnSeekBarChangeListener(BiasSeekBarListener(b.biasLabel, this, b.bias))
        b.terrain.setOnSeekBarChangeListener(TerrainSeekBarListener(b.terrainLabel, this, b.terrain))
        b.bias.progress = Prefs.ostatniSzuter(this)
        b.terrain.progress = Prefs.ostatniCharakter(this)
        // The labels are set here directly, because setting a SeekBar to the progress it already
        // has fires no change callback.
        b.biasLabel.text = biasLabelText(b.bias.progress)
        b.terrainLabel.text = terrainLabelText(b.terrain.progress)
        b.waypointsBtn.setOnClickListener { pokazEdytorPunktow() }
        b.planBtn.setOnClickListener { b.panel.visibility = View.VISIBLE }
        b.settingsBtn.setOnClickListener { startActivity(android.content.Intent(this, SettingsActivity::class.java)) }
        wireLoops()
        b.planClose.setOnClickListener { b.panel.visibility = View.GONE }

        // ostatnia trasa: punkty jako start / pośrednie / cel
        Prefs.lastRoute(this)?.let { (pts, bias) ->
            val g = pts.map { GeoPoint(it[0], it[1]) }
            startPoint = g.first(); destPoint = g.last()
            // For saved points [S, W1, W2, D], start is S, destination is D and the waypoints are
            // W1 and W2. With two points the waypoint list stays empty.
            waypoints.addAll(g.subList(1, g.size - 1))
            // The saved route's bias overrides the last slider value restored just above.
            b.bias.progress = bias
            // Routing starts in a coroutine, so the result arrives after the remaining wire* calls
            // have run.
            computeRoute()
        }
        wirePlan()
        wireControls()
        wireStartup()
        wireTravel()
        wireRating()
    }

    /** Jedna mapa i jedna jazda: plik GPX otwarty z zewnątrz trafia do działającego ekranu. */
    override fun onNewIntent(intent: android.content.Intent) {
        super.onNewIntent(intent)
        // setIntent replaces the activity's intent, so wireSlad reads the newly opened file rather
        // than the launch intent.
        setIntent(intent)
        wireSlad()
    }

    override fun onStart() { super.onStart(); b.mapView.onStart() }
    override fun onResume() { super.onResume(); b.mapView.onResume() }
    override fun onPause() { b.mapView.onPause(); super.onPause() }
    override fun onStop() { b.mapView.onStop(); super.onStop() }
    override fun onLowMemory() { super.onLowMemory(); b.mapView.onLowMemory() }
    override fun onSaveInstanceState(outState: Bundle) { super.onSaveInstanceState(outState); b.mapView.onSaveInstanceState(outState) }
    override fun onDestroy() {
        // shutdown releases the speech engine. Nulling the field makes later speak calls do
        // nothing.
        tts?.shutdown(); tts = null
        b.mapView.onDestroy()
        super.onDestroy()
    }

    /**
     * The result is truncated, not rounded. For example, 48 dp at density 2.625 gives 126 px.
     */
    fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

    /** "850 m" poniżej kilometra, wyżej "12,3 km". */
    fun kmText(m: Double): String =
        if (m < 1000) "%.0f m".format(m) else "%.1f km".format(Locale.forLanguageTag("pl"), m / 1000)

    /** [lon,lat] pierwszej linii (LineString) z GeoJSON-a trasy. */
    fun parseLine(geoJson: String): List<DoubleArray> {
        // A document without "features" gives an empty line. Features without a geometry, or whose
        // geometry is not a LineString, are skipped.
        val fs = JSONObject(geoJson).optJSONArray("features") ?: return emptyList()
        for (i in 0 until fs.length()) {
            val g = fs.getJSONObject(i).optJSONObject("geometry") ?: continue
            if (g.optString("type") != "LineString") continue
            val c = g.getJSONArray("coordinates")
            // Only longitude and latitude are kept; any altitude value is dropped.
            return List(c.length()) { c.getJSONArray(it).let { p -> doubleArrayOf(p.getDouble(0), p.getDouble(1)) } }
        }
        return emptyList()
    }

    /** Długość [m] dojazdu: punkty prefiksu po kolei, a na końcu kotwica. */
    fun prefixLengthM(prefix: List<GeoPoint>, anchor: GeoPoint): Double =
        (prefix + anchor).zipWithNext { p, q -> odlM(p.lat, p.lon, q.lat, q.lon) }.sum()

    /** Pętla b za podobna do a: ponad 70% jej punktów leży do 150 m od a. */
    fun tooSimilarLoop(a: List<DoubleArray>, b: List<DoubleArray>): Boolean {
        if (a.isEmpty() || b.isEmpty()) return false
        // At most about 200 points of b are checked. For 1000 points the step is 5, giving 200
        // samples; below 200 points every point is checked.
        val probki = b.filterIndexed { i, _ -> i % maxOf(1, b.size / 200) == 0 }
        val blisko = probki.count { p -> a.any { q -> odlM(p[1], p[0], q[1], q[0]) < 150 } }
        // The comparison is strict. With 200 samples, 141 close points are needed, and 140 is not
        // enough.
        return blisko > probki.size * 0.7
    }

    /**
     * Both slider percentages are divided by 100. For example, a progress of 40 becomes a bias of
     * 0.4.
     */
    fun startLoopVariantsProfile(biasPct: Int): RouteProfile = RouteProfile(
        gravelBias = biasPct / 100f,
        terrainBias = b.terrain.progress / 100f,
        protectedAreas = Prefs.protectedAreas(this),
    )

    fun biasLabelText(p: Int): String = getString(R.string.gravel_bias_label, p)
    fun terrainLabelText(p: Int): String = "Teren: $p%"

    /** Przy wczytanym śladzie GPX pyta, czy go zastąpić; bez śladu od razu wykonuje [block]. */
    fun confirmReplaceTrack(revert: () -> Unit, block: () -> Unit) {
        if (Prefs.lastTrack(this) == null) { block(); return }
        AlertDialog.Builder(this)
            .setMessage("Zastąpić wczytany ślad?")
            .setPositiveButton("Tak") { _, _ -> Prefs.saveLastTrack(this, null); block() }
            .setNegativeButton("Nie") { _, _ -> revert() }
            .setOnCancelListener { revert() }
            .show()
    }

    fun recomputeAfterSliderChange() {
        Prefs.zapiszSzuter(this, b.bias.progress)
        Prefs.zapiszCharakter(this, b.terrain.progress)
        computeRoute()
    }

    @JvmName("pokazRouting") // setRouting(Z) zajmuje setter pola routing
    fun setRouting(on: Boolean) {
        // While routing is on, the buttons that start another calculation or change the plan are
        // disabled.
        b.progress.visibility = if (on) View.VISIBLE else View.GONE
        // The status line is hidden only when routing ends. Turning routing on leaves it as it is.
        if (!on) b.status.visibility = View.GONE
        for (v in listOf(b.goBtn, b.loopHomeBtn, b.reverseBtn, b.undoBtn, b.clear, b.waypointsBtn, b.previewBtn))
            v.isEnabled = !on
    }

    fun showTrackStatus(text: String) {
        b.status.text = text
        b.status.visibility = View.VISIBLE
    }

    fun speak(text: String) {
        // QUEUE_ADD adds the phrase after anything already being spoken. Nothing is said when
        // voice is off or the engine is gone.
        if (voiceOn) tts?.speak(text, TextToSpeech.QUEUE_ADD, null, "navi")
    }

    fun fitToRoute(line: List<DoubleArray>) {
        val m = map ?: return
        // A line with fewer than two points gives no bounds, so the camera stays where it is.
        if (line.size < 2) return
        // Line points are [lon, lat], so the order is swapped for LatLng.
        val bb = LatLngBounds.Builder().includes(line.map { LatLng(it[1], it[0]) }).build()
        m.animateCamera(CameraUpdateFactory.newLatLngBounds(bb, dp(48)))
    }

    /** Pokazuje wariant [slot]: rysuje, publikuje (auto), zapisuje i sprawdza zakazy wstępu. */
    fun applySelected(slot: Int) {
        // An empty slot leaves the current selection and drawing unchanged.
        val v = variants[slot] ?: return
        selected = slot
        val r = v.result
        val nawierzchnia = rysujWybrany(v)
        // The target is, in order: the destination point, then the end of the line (which is how
        // loops work, since they have no destination), then a NaN pair when the line is empty. It
        // is stored as [lon, lat].
        val cel = destPoint?.let { doubleArrayOf(it.lon, it.lat) } ?: v.line.lastOrNull() ?: doubleArrayOf(Double.NaN, Double.NaN)
        // cel is [lon, lat], so latitude is passed as cel[1] and longitude as cel[0].
        NavShared.publish(r.geoJson, v.line, r.voiceHints, cel[1], cel[0],
            waypoints.map { doubleArrayOf(it.lon, it.lat) }, nawierzchnia, r.segments)
        // punkty planu: start (lub początek linii), pośrednie, cel (lub koniec linii)
        val start = startPoint?.let { doubleArrayOf(it.lat, it.lon) } ?: v.line.firstOrNull()?.let { doubleArrayOf(it[1], it[0]) }
        Prefs.saveLastRoute(this, listOfNotNull(start) + waypoints.map { doubleArrayOf(it.lat, it.lon) } +
            listOf(doubleArrayOf(cel[1], cel[0])), v.biasPct)
        // The previous route's restriction text is cleared before the summary is rebuilt, so it
        // cannot show under the new route.
        zakazyTekst = null
        updateRouteSummary(); refreshGhosts(); refreshChips()
        // For example, generation 4, slot 1 and 52310.0 m give "4/1/52310.0". Any later
        // applySelected overwrites zakazyDlaTrasy, so an older check's signature then no longer
        // matches.
        val podpis = "$variantGen/$slot/${r.distanceM}"
        zakazyDlaTrasy = podpis
        lifecycleScope.launch { sprawdzZakazyWstepuTekst(podpis, v.line) }
    }

    /** Pozostałe warianty blado pod wybranym. */
    fun refreshGhosts() {
        // All non-empty slots except the selected one are drawn as ghosts.
        val inne = variants.withIndex().filter { it.index != selected }.mapNotNull { it.value }
        ustawZrodlo("ghosts", kolekcja(inne.map { linia(it.line, KOLOR_DUCHA) }))
    }

    fun refreshChips() {
        b.chipsRow.removeAllViews()
        // There is one chip per non-empty slot. The selected chip is fully opaque and the others
        // are at 0.6.
        variants.forEachIndexed { slot, v ->
            if (v == null) return@forEachIndexed
            b.chipsRow.addView(MaterialButton(this).apply {
                text = "${v.label} · ${kmText(v.result.distanceM)}"
                alpha = if (slot == selected) 1f else 0.6f
                setOnClickListener { applySelected(slot) }
            })
        }
        // The chip strip is hidden entirely when every slot is empty.
        b.chipsScroll.visibility = if (b.chipsRow.childCount > 0) View.VISIBLE else View.GONE
    }

    fun updateRouteSummary() {
        pokazOstrzezenia()
        // przyciski trasy przy zamkniętym panelu: edytuj, wyczyść, jedź
        val jest = if (variants[selected] != null) View.VISIBLE else View.GONE
        for (v in listOf(b.editBtn, b.clearExploreBtn, b.goExploreBtn)) v.visibility = jest
        val r = variants[selected]?.result ?: run { b.routeSummary.visibility = View.GONE; return }
        // The estimate is computed from position 0, so it covers the whole route.
        val min = Eta.remainingMinutes(this, r.segments, 0.0, r.distanceM)
        // For example, 135 minutes reads "2 h 15 min", and 45 minutes reads "45 min".
        val czas = if (min >= 60) "${min / 60} h ${min % 60} min" else "$min min"
        val linie = mutableListOf("${kmText(r.distanceM)} · $czas", "Utwardzone ${r.pavedPct}% · nieutwardzone ${r.unpavedPct}%")
        // warnKm is in kilometres, so it is converted to metres for kmText.
        if (r.warnKm > 0) linie += "⚠ Trudne odcinki: ${kmText(r.warnKm * 1000)}"
        zakazyTekst?.let { linie += it }
        b.routeSummaryText.text = linie.joinToString("\n")
        // w jeździe podsumowanie nie wraca nad pasek jazdy
        if (b.travelBar.visibility != View.VISIBLE) b.routeSummary.visibility = View.VISIBLE
    }

    suspend fun zakazyTekstLinia(linia: List<DoubleArray>): String? = zakazyWstepuKomunikat(linia)

    /** Część wybranej trasy przejechana do [progressM] metrów (GeoJSON), null bez trasy. */
    suspend fun traveledLineGeoJson(progressM: Double): String? {
        val line = variants[selected]?.line ?: return null
        return withContext(Dispatchers.Default) {
            // The cumulative distances and repeats are computed only when the selected line is a
            // different list instance. They are then stored for the next call.
            val c = slad?.takeIf { it.first === line } ?: SladPrzejechany.cum(line).let {
                Triple(line, it, SladPrzejechany.powtorki(line, it)) }.also { slad = it }
            // The travelled pieces use the ghost colour.
            kolekcja(SladPrzejechany.kawalki(line, c.second, c.third, progressM).map { linia(it, KOLOR_DUCHA) })
        }
    }

    fun setDestination(p: GeoPoint, name: String?) = zmienPlan { destPoint = p; destName = name }

    /** Liczy trasę start (albo GPS) → pośrednie → cel i pokazuje ją jako "Trasa A". */
    fun computeRoute() {
        // Without a destination nothing is computed and the current variants stay.
        val dest = destPoint ?: return
        val start = startPoint ?: gps()
        if (start == null) { bladWyniku("Brak pozycji startowej"); return }
        val points = listOf(start) + waypoints + dest
        // The straight-line start-to-destination distance, in kilometres, is passed to the
        // progress ticker.
        val farKm = odlM(start.lat, start.lon, dest.lat, dest.lon) / 1000
        val bias = b.bias.progress
        // The generation is captured here. Every later check compares against it.
        val gen = ++variantGen
        routing = true; setRouting(true)
        b.result.setTextColor(kolorWyniku); b.result.text = "Liczę trasę…"
        lifecycleScope.launch {
            val ticker = launch { startVariantsTicker(gen, farKm, b.result) }
            try {
                // The lock is held only for the engine call. Returning from inside withLock
                // releases it.
                val r = routingMutex.withLock {
                    // czekające w kolejce starsze zlecenia nie liczą już trasy
                    if (gen != variantGen) return@launch
                    engine.route(points, startLoopVariantsProfile(bias))
                }
                // The generation is checked again because a newer request may have started while
                // the engine was working.
                if (gen != variantGen) return@launch
                // A single route replaces all three slots, leaving only "Trasa A".
                variants.fill(null)
                variants[0] = Variant(bias, r, parseLine(r.geoJson), "Trasa A")
                b.result.text = ""
                applySelected(0); fitToRoute(variants[0]!!.line)
            } catch (e: Exception) {
                // Errors from a superseded request are discarded silently.
                if (gen == variantGen) bladWyniku(e.message ?: "Nie udało się wyznaczyć trasy")
            } finally {
                // The ticker always stops. The routing flag is cleared only by the current
                // generation, so a newer calculation still in progress keeps the controls
                // disabled.
                ticker.cancel()
                if (gen == variantGen) { routing = false; setRouting(false) }
            }
        }
    }

    private fun bladWyniku(tekst: String) {
        b.result.setTextColor(ContextCompat.getColor(this, R.color.advtrip_red))
        b.result.text = tekst
        // A click opens the region screen only while the error text starts with "Brak kafli".
        b.result.setOnClickListener { if (b.result.text.startsWith("Brak kafli")) otworzRegiony() }
    }

    /** Edytor punktów: start, pośrednie, cel — przeciąganie, w górę/w dół, usuwanie. */
    private fun pokazEdytorPunktow() {
        val start = startPoint ?: gps()
        // The working list holds start (or the GPS fix), then the waypoints, then the destination.
        // Any missing end is simply omitted.
        val work = (listOfNotNull(start) + waypoints + listOfNotNull(destPoint))
            .map { LatLng(it.lat, it.lon) }.toMutableList()
        // A mutable holder lets the adapter receive the helper that is created only after the
        // adapter.
        val helper = Ref.ObjectRef<ItemTouchHelper>()
        val adapter = WaypointsAdapter(this, work, helper)
        val rv = RecyclerView(this).apply { layoutManager = LinearLayoutManager(this@MainActivity); this.adapter = adapter }
        helper.element = ItemTouchHelper(WaypointsTouchCallback(work, adapter)).also { it.attachToRecyclerView(rv) }
        AlertDialog.Builder(this).setTitle("Punkty trasy").setView(rv)
            .setPositiveButton("Zastosuj") { _, _ ->
                val pts = work.map { GeoPoint(it.latitude, it.longitude) }
                zmienPlan {
                    // With one point the start becomes GPS-based and that point becomes the
                    // destination. An empty list clears both ends.
                    startPoint = if (pts.size >= 2) pts.first() else null
                    waypoints.clear()
                    if (pts.size > 2) waypoints.addAll(pts.subList(1, pts.size - 1))
                    destPoint = pts.lastOrNull()
                }
            }
            .setNegativeButton("Anuluj", null)
            .show()
    }

    /** Rysuje wybrany wariant; zwraca GeoJSON nawierzchni (null bez kolorowania). */
    private fun rysujWybrany(v: Variant): String? {
        // Segments with fewer than two coordinates cannot form a line and are dropped.
        val segs = v.result.segments.filter { it.coords.size >= 2 }
        // Surface colouring needs both the preference and at least one drawable segment. Otherwise
        // the whole line is drawn in the route colour.
        val nawierzchnia = if (Prefs.colorRoute(this) && segs.isNotEmpty())
            kolekcja(segs.map { linia(it.coords, SurfaceText.classColor(it.tags)) }) else null
        ustawZrodlo("route", nawierzchnia ?: kolekcja(listOf(linia(v.line, KOLOR_TRASY))))
        return nawierzchnia
    }

    /** Plik stylu i obecność podglądu Polski, z których zbudowano pokazany styl mapy. */
    var stylPokazany: String? = null

    /** Styl mapy wg ustawień i kadru; warstwy aplikacji i wybrana trasa wracają na niego. */
    fun wczytajStyl(m: MapLibreMap) {
        stylPokazany = kluczStylu()
        // A new style drops the runtime sources and layers, so the callback adds them again and
        // redraws the selected variant.
        m.setStyle(Style.Builder().fromJson(dm.styleJson(Prefs.styleAsset(this), zrodloMapy()))) { st ->
            dodajWarstwy(st)
            variants[selected]?.let { rysujWybrany(it); refreshGhosts(); fitToRoute(it.line) }
        }
    }

    private fun dodajWarstwy(st: Style) {
        // "ghosts" is added before "route", so the selected route is drawn on top of the other
        // variants.
        for ((id, szer, kryc) in listOf(Triple("ghosts", 5f, 0.45f), Triple("route", 6f, 1f))) {
            // The source and layer are each added only when absent, so calling this again is
            // harmless.
            if (st.getSource(id) == null) st.addSource(GeoJsonSource(id, PUSTA_KOLEKCJA))
            // The line colour comes from each feature's "color" property, which linia sets.
            if (st.getLayer(id) == null) st.addLayer(LineLayer(id, id).withProperties(
                PropertyFactory.lineColor(Expression.get("color")), PropertyFactory.lineWidth(szer),
                PropertyFactory.lineOpacity(kryc), PropertyFactory.lineCap(Property.LINE_CAP_ROUND),
                PropertyFactory.lineJoin(Property.LINE_JOIN_ROUND)))
        }
    }

    private fun ustawZrodlo(id: String, geoJson: String) {
        // Without a map or a loaded style the update is skipped.
        map?.style?.getSourceAs<GeoJsonSource>(id)?.setGeoJson(geoJson)
    }

    internal fun linia(c: List<DoubleArray>, kolor: String) =
        """{"type":"Feature","properties":{"color":"$kolor"},"geometry":{"type":"LineString","coordinates":[${c.joinToString(",") { "[${it[0]},${it[1]}]" }}]}}"""

    internal fun kolekcja(f: List<String>) = """{"type":"FeatureCollection","features":[${f.joinToString(",")}]}"""

    private fun odlM(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1); val dLon = Math.toRadians(lon2 - lon1)
        val a = sin(dLat / 2) * sin(dLat / 2) + cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2) * sin(dLon / 2)
        // This is the haversine distance on a 6371 km sphere. minOf keeps asin's argument at or
        // below 1 when rounding pushes it over.
        return 2 * 6371000.0 * asin(minOf(1.0, sqrt(a)))
    }
}
