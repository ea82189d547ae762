package pl.peltanor.navi

import android.content.Intent
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import org.json.JSONObject
import org.maplibre.android.style.sources.VectorSource

// Chip regionu i źródło mapy idące za kamerą.

/** Znacznik adresu źródła — pozwala znaleźć w stylu źródło mapy bazowej (to z __PMTILES__). */
private const val ZNACZNIK = "__ZRODLO__"

/** Klucz (plik stylu, podgląd Polski) i treść stylu ze znacznikiem zamiast adresu źródła. */
private var stylBazowy: Pair<String, JSONObject>? = null

/** Chip regionu otwiera ekran regionów; po powrocie chip i źródło mapy są odświeżane. */
internal fun MainActivity.wireRegion() {
    b.regionChip.setOnClickListener { otworzRegiony() }
    b.mapView.getMapAsync { m -> m.addOnCameraIdleListener { zrodloZaKamera() } }
    lifecycle.addObserver(object : DefaultLifecycleObserver {
        override fun onResume(owner: LifecycleOwner) {
            val id = Prefs.activeRegion(this@wireRegion)
            b.regionChipText.text = if (id != null) Prefs.regionName(this@wireRegion, id) else "Wybierz region"
            // inny widok mapy albo podgląd Polski od zbudowania stylu: styl od nowa, z warstwami aplikacji
            val m = map
            // A different style file, or podgląd Polski appearing or going, needs a full rebuild.
            // The drawn track is then added again.
            if (m != null && stylPokazany != kluczStylu()) { wczytajStyl(m); rysujOstatniSlad() }
            else zrodloZaKamera()
        }
    })
}

/** Z czego jest zbudowany styl mapy: plik stylu i obecność podglądu Polski. */
internal fun MainActivity.kluczStylu(): String = Prefs.styleAsset(this) + dm.maPolskePogladowa()

internal fun MainActivity.otworzRegiony() = startActivity(Intent(this, RegionsActivity::class.java))

/** Adres źródła mapy dla obecnego kadru; [lokalnie] = mapa pokazuje teraz plik z telefonu (histereza). */
internal fun MainActivity.zrodloMapy(lokalnie: Boolean = true): String =
    dm.mapSourceUri(map?.projection?.visibleRegion?.latLngBounds, lokalnie)

/**
 * Gdy ustały kadr woli inne źródło (inny pobrany region albo online/offline), podmienia źródło
 * mapy w stylu; warstwy trasy i inne dodane przez aplikację zostają.
 */
internal fun MainActivity.zrodloZaKamera() {
    val st = map?.style ?: return
    // styl bazowy czytany raz na plik stylu i obecność podglądu Polski (kamera staje przy każdym fixie jazdy)
    val klucz = kluczStylu()
    // The cached base style is reused while the key matches. It is rebuilt only when the key
    // changes.
    val styl = stylBazowy?.takeIf { it.first == klucz }?.second
        ?: JSONObject(dm.styleJson(Prefs.styleAsset(this), ZNACZNIK)).also { stylBazowy = klucz to it }
    val zrodla = styl.getJSONObject("sources")
    // The map base source is the one whose url is the marker. If it is missing, there is nothing
    // to swap.
    val id = zrodla.keys().asSequence().firstOrNull { zrodla.getJSONObject(it).optString("url") == ZNACZNIK } ?: return
    val teraz = st.getSourceAs<VectorSource>(id)?.uri ?: return
    val uri = zrodloMapy(teraz.startsWith("pmtiles://file://"))
    if (uri == teraz) return
    val warstwy = styl.getJSONArray("layers").let { a -> List(a.length()) { a.getJSONObject(it) } }
    // Only layers of that source that are still present in the live style are taken out and put
    // back.
    val jego = warstwy.filter { it.optString("source") == id }.mapNotNull { st.getLayer(it.getString("id")) }
    jego.forEach { st.removeLayer(it.id) }
    // The layers using the source are removed first, so the source is no longer in use when it is
    // replaced.
    st.removeSource(id)
    st.addSource(VectorSource(id, uri))
    // każda warstwa wraca nad swoją poprzedniczkę w stylu (pierwsza warstwa stylu to tło)
    warstwy.zipWithNext { pod, w -> jego.find { it.id == w.getString("id") }?.let { st.addLayerAbove(it, pod.getString("id")) } }
}
