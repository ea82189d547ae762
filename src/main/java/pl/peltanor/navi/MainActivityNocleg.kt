/*
 * Shows sleeping and camping places on the map and around the route. Places of the active region
 * are held in the file-level miejsca list: odswiezMiejsca fills it from cache and from the server,
 * rysujPinezki turns it into a symbol layer, and stuknietoPinezke and showPlacesList read it back.
 * Tapping a pin or a list row opens pokazKarte, whose main button sets the place as the
 * destination. From the along-route list, the same button instead inserts the place as a waypoint
 * through zmienPlan. wireNocleg connects all of this and refreshes the places and the upload queue
 * on every resume.
 */
package pl.peltanor.navi

import android.graphics.Typeface
import android.location.Location
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import java.io.File
import java.util.Locale
import kotlin.math.abs
import kotlin.math.hypot
import kotlinx.coroutines.launch
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.style.expressions.Expression
import org.maplibre.android.style.layers.Property
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.layers.SymbolLayer
import org.maplibre.android.style.sources.GeoJsonSource
import pl.peltanor.navi.MainActivity.PozycjaMiejsca
import pl.peltanor.navi.data.NoclegStore
import pl.peltanor.navi.domain.GeoPoint
import pl.peltanor.navi.nav.MapIcons

/** Miejsca aktywnego regionu (z cache), z których są pinezki na mapie. */
private var miejsca: List<NoclegStore.Place> = emptyList()

/** Nocleg: pinezki (stuknięcie — karta miejsca), „Po drodze”, menu punktu po przytrzymaniu mapy, Zanocuj, kolejka zgłoszeń. */
internal fun MainActivity.wireNocleg() {
    // Registers the photo launchers, which has to happen before the activity starts.
    wireZdjecia()
    b.alongBtn.setOnClickListener { pokazPoDrodze() }
    // The pin click listener returns true only on a hit, so other taps reach the other map click
    // listeners. A long press opens the point menu and is always consumed.
    b.mapView.getMapAsync { m ->
        m.addOnMapClickListener { stuknietoPinezke(it) }
        m.addOnMapLongClickListener { menuPunktu(GeoPoint(it.latitude, it.longitude)); true }
    }
    // po powrocie z regionów/ustawień: region, grupy i przełączniki mogły się zmienić
    lifecycle.addObserver(object : DefaultLifecycleObserver {
        override fun onResume(owner: LifecycleOwner) {
            // Sending the queue here retries reports that failed earlier or were made while
            // offline.
            odswiezMiejsca(); odswiezZanocuj()
            lifecycleScope.launch { wyslijKolejke() }
        }
    })
}

/** Przy włączonych noclegach: lista z cache od razu, potem pobranie/odświeżenie z serwera i ponowne rysowanie. */
internal fun MainActivity.odswiezMiejsca() {
    val region = Prefs.activeRegion(this)
    // With no region, or with the feature switched off, the list is emptied and the layer redrawn,
    // which clears the pins.
    if (region == null || !Prefs.noclegOn(this)) { miejsca = emptyList(); rysujPinezki(); return }
    lifecycleScope.launch {
        // Cached places are drawn at once when a cache exists, so pins appear before any network
        // work.
        NoclegStore.load(this@odswiezMiejsca, region)?.let { miejsca = it; rysujPinezki() }
        NoclegStore.downloadIfNeeded(this@odswiezMiejsca, region)
        // Reloaded after the download attempt. If there is still no cache at this point, the list
        // becomes empty.
        miejsca = NoclegStore.load(this@odswiezMiejsca, region).orEmpty()
        rysujPinezki()
    }
}

/** Pinezki widocznych grup (gwiazdka dla „warto zobaczyć”) w warstwie "nocleg". */
internal fun MainActivity.rysujPinezki() = b.mapView.getMapAsync { m ->
    m.getStyle { st ->
        if (st.getImage("nocleg-msee") == null) {
            // The star image is added last, so its presence means every group image is already
            // registered and this block runs once per style.
            val r = MapIcons.rozmiarPinu(this)
            for ((g) in NoclegStore.GROUPS)
                // Minor groups get pins at three quarters of the full size; for example, 48
                // becomes 36.
                st.addImage("nocleg-$g", MapIcons.pin(this, MapIcons.iconFor(g), if (g in NoclegStore.MINOR_GROUPS) r * 3 / 4 else r))
            st.addImage("nocleg-msee", MapIcons.star(this))
        }
        // The enabled groups and the always-show setting are passed to geoJson, which builds the
        // features to draw.
        val json = NoclegStore.geoJson(miejsca, Prefs.noclegGroups(this), Prefs.mseeAlways(this))
        // The source and layer are created on first use and only updated afterwards. Each
        // feature's icon property names one of the images registered above, and overlap is allowed
        // so pins do not hide each other.
        st.getSourceAs<GeoJsonSource>("nocleg")?.setGeoJson(json) ?: run {
            st.addSource(GeoJsonSource("nocleg", json))
            st.addLayer(SymbolLayer("nocleg", "nocleg").withProperties(PropertyFactory.iconImage(Expression.get("icon")),
                PropertyFactory.iconAnchor(Property.ICON_ANCHOR_BOTTOM), PropertyFactory.iconAllowOverlap(true)))
        }
    }
}

/** Stuknięcie w pinezkę (obraz stoi nad punktem, kotwica u dołu) otwiera kartę najbliższego miejsca. */
private fun MainActivity.stuknietoPinezke(p: LatLng): Boolean {
    // Without a projection, the tap is not handled.
    val pr = map?.projection ?: return false
    val t = pr.toScreenLocation(p)
    val r = MapIcons.rozmiarPinu(this)
    val grupy = Prefs.noclegGroups(this); val msee = Prefs.mseeAlways(this)
    // Only places that NoclegStore.visible accepts count. The icon is anchored at its bottom, so
    // the hit box spans r/2 on either side of the point and r pixels above it. Among the hits, the
    // one whose icon centre (r/2 above the point) is nearest wins. For example, with r = 48 and a
    // pin at (100, 200), a tap at (110, 180) is inside the box, at distance hypot(10, 4) ≈ 10.8.
    val traf = miejsca.filter { NoclegStore.visible(it, grupy, msee) }
        .map { it to pr.toScreenLocation(LatLng(it.lat, it.lng)) }
        .filter { (_, s) -> abs(t.x - s.x) <= r / 2 && t.y in s.y - r..s.y }
        .minByOrNull { (_, s) -> hypot(t.x - s.x, t.y - s.y + r / 2) }?.first ?: return false
    pokazKarte(traf)
    return true
}

/** Karta miejsca; główny przycisk domyślnie ustawia miejsce jako cel. */
internal fun MainActivity.pokazKarte(p: NoclegStore.Place, napis: String = "▶  Jedź tam",
                                     akcja: () -> Unit = { setDestination(GeoPoint(p.lat, p.lng), p.nazwa) }) {
    // If no region is active, the card is not shown at all.
    PlaceCard(this, p, Prefs.activeRegion(this) ?: return, lastLocation, akcja, napis,
        onReport = { zglosProblem(p) },
        onAddPhoto = {
            val f = File(cacheDir, "zdjecie-${p.id}.jpg")
            wybierzZdjecie(f) {
                // The photo goes to a cache file named after the place id. A null result from
                // proposePlacePhoto is treated as success; any other result is shown as the error.
                lifecycleScope.launch {
                    val blad = ApiClient.proposePlacePhoto(this@pokazKarte, p.id, f, "")
                    Toast.makeText(this@pokazKarte, if (blad == null) "Dziękujemy — zdjęcie czeka na sprawdzenie" else "Nie wysłano: $blad", Toast.LENGTH_LONG).show()
                }
            }
        }).show()
}

private fun MainActivity.zglosProblem(p: NoclegStore.Place) {
    // reportPlaceFromDialog receives this field after the positive button is pressed.
    val pole = android.widget.EditText(this).apply { hint = "Powód (np. nie istnieje, zamknięte, zakaz biwakowania)" }
    AlertDialog.Builder(this).setTitle("Zgłoś problem: ${p.nazwa}").setView(pole)
        .setPositiveButton("Wyślij") { _, _ -> lifecycleScope.launch { reportPlaceFromDialog(p, pole) } }
        .setNegativeButton("Anuluj", null).show()
}

/** Menu przytrzymanego punktu mapy: Zanocuj tu, miejsca w pobliżu, lista miejsc, zgłoszenie nowego miejsca. */
private fun MainActivity.menuPunktu(p: GeoPoint) {
    val opcje = ArrayList<Pair<String, () -> Unit>>()
    // Offered only when zanocujW returns something for this point.
    zanocujW(p)?.let { o -> opcje += "⛺ Zanocuj tu — ${o.nazwa}" to { pokazZanocuj(o, p) } }
    // Place lookups are offered only with the places feature on, while reporting a new place is
    // always offered.
    if (Prefs.noclegOn(this)) {
        // The nearby list takes a Location, so the pressed point is wrapped in one with only its
        // latitude and longitude set.
        opcje += "Miejsca w pobliżu" to { showNearbyPlaces(Location("mapa").apply { latitude = p.lat; longitude = p.lon }) }
        opcje += "Lista miejsc" to { showPlacesList(p) }
    }
    opcje += "Zgłoś nowe miejsce tutaj" to { zglosNoweMiejsce(p) }
    AlertDialog.Builder(this).setTitle("%.5f, %.5f".format(Locale.US, p.lat, p.lon))
        .setItems(opcje.map { it.first }.toTypedArray()) { _, i -> opcje[i].second() }.show()
}

/**
 * Builds rows for the lists. Bold rows are orange headings with more top padding, plain rows use
 * the normal text colour, and a click handler is attached only when one is given.
 */
private fun MainActivity.wiersz(tekst: String, bold: Boolean = false, klik: (() -> Unit)? = null) = TextView(this).apply {
    text = tekst
    textSize = if (bold) 14f else 15f
    setTextColor(getColor(if (bold) R.color.advtrip_orange else R.color.navi_text))
    if (bold) setTypeface(typeface, Typeface.BOLD)
    setPadding(dp(20), dp(if (bold) 14 else 8), dp(20), dp(8))
    klik?.let { k -> setOnClickListener { k() } }
}

/** Lista miejsc od punktu [punkt]: chipy grup (jak pinezki), sortowanie komparatorami, grupy wg PlacesGrouping. */
internal fun MainActivity.showPlacesList(punkt: GeoPoint) = lifecycleScope.launch {
    // Route data is keyed by place id, so each place can be matched with its route kilometre and
    // offset. Places that are not along the route get null for both.
    val wzdluz = placesAlongRoute().associateBy { it.first.id }
    val wszystkie = miejsca.map { p ->
        val w = wzdluz[p.id]
        PozycjaMiejsca(p, w?.second, odl(punkt, GeoPoint(p.lat, p.lng)), w?.third)
    }
    // The two route-based orderings are dropped when no place lies along the route.
    val sortowania = listOf<Pair<String, Comparator<PozycjaMiejsca>>>("Odległość" to PlacesByOdPunktuComparator(),
        "Nazwa" to PlacesByNazwaComparator(), "Od trasy" to PlacesByOdTrasyComparator(), "Km trasy" to PlacesByKmTrasyComparator())
        .take(if (wzdluz.isEmpty()) 2 else 4)
    var sortowanie = sortowania[0]
    // Assigned after show. Rows can only be tapped once the dialog is visible, so the reference is
    // set by then.
    var okno: AlertDialog? = null
    val lista = LinearLayout(this@showPlacesList).apply { orientation = LinearLayout.VERTICAL }
    val chipy = LinearLayout(this@showPlacesList)
    val sorty = LinearLayout(this@showPlacesList)
    // Rebuilds chips, sort buttons and rows from scratch. Every chip or sort tap calls it again,
    // so the groups are always re-read from Prefs.
    fun przebuduj() {
        val grupy = Prefs.noclegGroups(this@showPlacesList); val msee = Prefs.mseeAlways(this@showPlacesList)
        chipy.removeAllViews(); sorty.removeAllViews(); lista.removeAllViews()
        for ((g, ikona) in NoclegStore.GROUPS) chipy.addView(wiersz("$ikona ${NoclegStore.krotkaNazwa(g)}") {
            // Toggling a chip changes the saved group set, then redraws both the map pins and this
            // list.
            Prefs.setNoclegGroups(this@showPlacesList, if (g in grupy) grupy - g else grupy + g)
            rysujPinezki(); przebuduj()
        }.apply { alpha = if (g in grupy) 1f else 0.4f; setPadding(dp(10), dp(8), dp(10), dp(8)) })
        for (s in sortowania) sorty.addView(wiersz(s.first, bold = s == sortowanie) { sortowanie = s; przebuduj() }
            .apply { setPadding(dp(12), dp(6), dp(12), dp(6)) })
        // sortowanie po trasie pokazuje tylko miejsca przy trasie
        val trasowe = sortowanie.second is PlacesByOdTrasyComparator || sortowanie.second is PlacesByKmTrasyComparator
        val widoczne = wszystkie.filter { NoclegStore.visible(it.p, grupy, msee) && (!trasowe || it.kmTrasy != null) }
            .sortedWith(sortowanie.second)
        // The accumulator appends each entry to the list for its key, creating that list on the
        // first entry.
        val wgGrup = PlacesGrouping(widoczne).aggregate { _, acc: MutableList<PozycjaMiejsca>?, e, _ -> (acc ?: ArrayList()).apply { add(e) } }
        for ((g, poz) in wgGrup) {
            // Keys not found in GROUPS fall back to a generic pin.
            val ikona = NoclegStore.GROUPS.firstOrNull { it.first == g }?.second ?: "📍"
            lista.addView(wiersz("$ikona ${NoclegStore.krotkaNazwa(g as String)} (${poz.size})", bold = true))
            for (q in poz) lista.addView(wiersz(listOfNotNull(q.p.nazwa, q.odPunktu?.let { kmText(it) },
                q.kmTrasy?.let { "${kmText(it * 1000)} trasy" }, q.odTrasy?.let { "${kmText(it)} od trasy" }).joinToString(" · ")) {
                // kmTrasy is in kilometres while kmText takes metres, hence the multiplication by
                // 1000 above. The offset from the route is already in metres.
                okno?.dismiss(); pokazKarte(q.p)
            })
        }
        // Shown when the group filters or the route restriction leave nothing to list.
        if (widoczne.isEmpty()) lista.addView(wiersz("Brak miejsc — włącz grupy powyżej albo pobierz region"))
    }
    przebuduj()
    val korzen = LinearLayout(this@showPlacesList).apply {
        orientation = LinearLayout.VERTICAL
        addView(HorizontalScrollView(this@showPlacesList).apply { addView(chipy) })
        addView(sorty); addView(lista)
    }
    okno = AlertDialog.Builder(this@showPlacesList, R.style.Theme_Navi_Dialog).setTitle("Miejsca")
        .setView(ScrollView(this@showPlacesList).apply { addView(korzen) })
        .setNegativeButton("Zamknij", null).show()
}

/** „Po drodze”: miejsca przy trasie po km; z karty miejsce wchodzi do trasy jako punkt pośredni. */
private fun MainActivity.pokazPoDrodze() = lifecycleScope.launch {
    // The list is empty when there is no route or no place near it.
    val pozycje = alongRouteItems()
    if (pozycje.isEmpty()) {
        Toast.makeText(this@pokazPoDrodze, "Brak miejsc do 2 km od trasy", Toast.LENGTH_SHORT).show(); return@launch
    }
    var okno: AlertDialog? = null
    val lista = LinearLayout(this@pokazPoDrodze).apply { orientation = LinearLayout.VERTICAL }
    for ((p, km, od) in pozycje) lista.addView(wiersz("${kmText(km * 1000)} · ${p.nazwa} · ${kmText(od)} od trasy") {
        // From this list, the card's main button inserts the place into the route instead of
        // setting it as the destination.
        okno?.dismiss(); pokazKarte(p, "＋  Dodaj do trasy") { dodajDoTrasy(p) }
    })
    okno = AlertDialog.Builder(this@pokazPoDrodze, R.style.Theme_Navi_Dialog).setTitle("Po drodze")
        .setView(ScrollView(this@pokazPoDrodze).apply { addView(lista) })
        .setNegativeButton("Zamknij", null).show()
}

/** Wstawia miejsce jako punkt pośredni tam, gdzie objazd (w linii prostej) jest najkrótszy. */
private fun MainActivity.dodajDoTrasy(p: NoclegStore.Place) = zmienPlan {
    val g = GeoPoint(p.lat, p.lng)
    // The start falls back to the GPS fix, then to the first point of the selected variant's line
    // (stored longitude first), and finally to the place itself.
    val s = startPoint ?: gps() ?: variants[selected]?.line?.firstOrNull()?.let { GeoPoint(it[1], it[0]) } ?: g
    val pts = listOf(s) + waypoints + listOfNotNull(destPoint)
    // For each consecutive pair a, b the detour is a→g + g→b − a→b, and the cheapest pair wins.
    // With start s, one waypoint w and destination d, i = 1 means between s and w, and i = 2 means
    // between w and d. With only a start, the range is empty and i falls back to pts.size.
    val i = (1 until pts.size).minByOrNull { odl(pts[it - 1], g) + odl(g, pts[it]) - odl(pts[it - 1], pts[it]) } ?: pts.size
    // pts holds the start at index 0, so pair i maps to waypoint index i − 1. minOf keeps the
    // index within the list; with no waypoints, for example, it is 0.
    waypoints.add(minOf(i - 1, waypoints.size), g)
}

/**
 * Straight-line distance in metres, computed by Location.distanceBetween.
 */
private fun odl(a: GeoPoint, b: GeoPoint): Double =
    FloatArray(1).also { Location.distanceBetween(a.lat, a.lon, b.lat, b.lon, it) }[0].toDouble()
