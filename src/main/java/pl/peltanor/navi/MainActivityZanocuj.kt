package pl.peltanor.navi

import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import org.maplibre.android.style.layers.FillLayer
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.sources.GeoJsonSource
import pl.peltanor.navi.domain.GeoPoint
import pl.peltanor.navi.nav.Zanocuj

/** Obszary „Zanocuj w lesie” z assets (wczytane raz). */
private var zbior: Zanocuj.Zbior = Zanocuj.PUSTY
/** Region, dla którego maska lasów była ostatnio przeliczona. */
private var regionMaski: String? = null

/** Rysuje obszary Zanocuj (przy Prefs.zanocujOn) pod trasą; po zmianie regionu przelicza maskę lasów. */
internal fun MainActivity.odswiezZanocuj() = lifecycleScope.launch {
    val region = Prefs.activeRegion(this@odswiezZanocuj)
    // The mask is reloaded only when the active region changes, and a null region keeps the
    // previous mask. The region is recorded before the load suspends, so a call made meanwhile
    // does not start a second load.
    if (region != null && region != regionMaski) { regionMaski = region; loadMaskaLasowForRegion(region) }
    // While zbior is still the PUSTY instance, every call tries loading again.
    if (zbior === Zanocuj.PUSTY) zbior = loadZanocujZbior()
    // When Zanocuj is off, the source gets an empty collection instead of being removed, so the
    // layer stays in place.
    val json = if (Prefs.zanocujOn(this@odswiezZanocuj)) zanocujGeoJson(zbior) else PUSTA_KOLEKCJA
    b.mapView.getMapAsync { m ->
        m.getStyle { st ->
            st.getSourceAs<GeoJsonSource>("zanocuj")?.setGeoJson(json) ?: run {
                // Only the first call creates the source and the fill layer. Later calls just
                // replace the data. The layer goes below "ghosts" so the areas are drawn under the
                // route.
                st.addSource(GeoJsonSource("zanocuj", json))
                st.addLayerBelow(FillLayer("zanocuj", "zanocuj").withProperties(PropertyFactory.fillColor("#2e7d32"),
                    PropertyFactory.fillOpacity(0.2f), PropertyFactory.fillOutlineColor("#2e7d32")), "ghosts")
            }
        }
    }
}

/** Obszar Zanocuj pod punktem (null poza obszarem albo przy wyłączonym Zanocuj). */
internal fun MainActivity.zanocujW(p: GeoPoint): Zanocuj.Obszar? =
    if (Prefs.zanocujOn(this)) zbior.wObszarze(p.lon, p.lat) else null

/** „Zanocuj tu”: nazwa obszaru, odnośnik, las PGL LP wg maski i źródło danych; można jechać do punktu. */
internal fun MainActivity.pokazZanocuj(o: Zanocuj.Obszar, p: GeoPoint) = lifecycleScope.launch {
    // A mask that is pusta counts as no mask, and the dialog then leaves out the forest line.
    val maska = Prefs.activeRegion(this@pokazZanocuj)?.let { loadMaskaLasowDirect(it) }?.takeIf { !it.pusta }
    val tekst = listOfNotNull(o.nazwa, o.link.ifEmpty { null },
        maska?.let { if (it.czyPglLp(p.lon, p.lat)) "Las państwowy (PGL LP)" else "Poza lasem PGL LP (wg maski)" },
        "Źródło: ${zbior.atrybucja()}").joinToString("\n\n")
    val d = AlertDialog.Builder(this@pokazZanocuj).setTitle("Zanocuj tu").setMessage(tekst)
        .setPositiveButton("Jedź tu") { _, _ -> setDestination(p, o.nazwa) }
        .setNegativeButton("Zamknij", null)
    // Like the empty link dropped from the text, an empty link gets no "Strona" button.
    if (o.link.isNotEmpty()) d.setNeutralButton("Strona") { _, _ -> startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(o.link))) }
    d.show()
}
