/*
 * Tests MainActivity's place features against a MockWebServer dispatcher. It answers the version
 * and places queries, serves the place card, and records posted ratings and new places in fields.
 * Preferences set the server, a login and the active region test before each launch, and tests
 * watch the map's nocleg GeoJSON source for pins. Covered are pins for enabled groups only, rating
 * a place from its card, sorting the places list, sending or keeping queued new places, and the
 * long-press offer inside a zanocuj area.
 */
package pl.peltanor.navi

import android.content.Context
import android.content.DialogInterface
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceManager
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.style.sources.GeoJsonSource
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkCapabilities
import pl.peltanor.navi.data.MiejscaQueue

@RunWith(RobolectricTestRunner::class)
class MainActivityNoclegTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()
    /**
     * Place card JSON served by the dispatcher; a posted rating swaps it for one rating averaging
     * 4.0, so the redrawn card changes.
     */
    private var karta = """{"oceny":{"ile":0,"srednia":null}}"""
    /**
     * The last rating request body and, below, the last new-place request body, both read by the
     * assertions.
     */
    private var ocena = ""
    private var zgloszenie = ""

    /**
     * Three places in the groups camping, wiata and widok; only n3 has status must_see.
     */
    private val miejsca = """[
        {"id":"n1","nazwa":"Pole namiotowe","typ":"C","lat":52.50,"lng":17.50,"grupa":"camping","status":""},
        {"id":"n2","nazwa":"Wiata pod lasem","typ":"PN","lat":52.52,"lng":17.52,"grupa":"wiata","status":""},
        {"id":"n3","nazwa":"Punkt widokowy","typ":"PN","lat":52.51,"lng":17.49,"grupa":"widok","status":"must_see"}]"""

    @Before fun setUp() {
        server.dispatcher = object : Dispatcher() {
            // Routes by path: the version and places queries by their query text, the other
            // endpoints by path prefix. Any other path gets 404.
            override fun dispatch(request: RecordedRequest): MockResponse {
                val p = request.path!!
                val body = when {
                    "what=wersja" in p -> """{"wersja":"1","czas":5}"""
                    "what=places" in p -> miejsca
                    p.startsWith("/api/miejsce-karta.php") -> karta
                    p.startsWith("/api/miejsce-ocena.php") -> {
                        ocena = request.body.readUtf8()
                        karta = """{"oceny":{"ile":1,"srednia":4.0,"moja":{"ocena":4,"komentarz":""}}}"""
                        """{"ok":true}"""
                    }
                    p.startsWith("/api/miejsce.php") -> { zgloszenie = request.body.readUtf8(); """{"ok":true,"id":"z1"}""" }
                    else -> return MockResponse().setResponseCode(404)
                }
                return MockResponse().setBody(body)
            }
        }
        // The BDL addresses point at loopback. A token and the active region test are stored so
        // the activity loads places on start.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(Prefs.KEY_SERVER, server.url("/").toString())
            .putString(Prefs.KEY_BDL_LESNICTWA, "http://127.0.0.1:9/").putString(Prefs.KEY_BDL_ZAKAZY, "http://127.0.0.1:9/").apply()
        Prefs.setAuth(app, "tok", "a@b.pl")
        Prefs.setActiveRegion(app, "test")
    }

    @After fun tearDown() = server.shutdown()

    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * Checks up to 200 times, 50 ms apart, idling the main looper between checks (about 10 s in
     * all), then fails.
     */
    private fun czekaj(warunek: () -> Boolean) {
        repeat(200) { if (warunek()) return; Thread.sleep(50); ShadowLooper.idleMainLooper() }
        throw AssertionError("nie doczekano")
    }

    /**
     * Collects every TextView under a view, depth first. EditText counts as a TextView, which the
     * new-place test relies on.
     */
    private fun View.teksty(): List<TextView> = when (this) {
        is TextView -> listOf(this)
        is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).teksty() }
        else -> emptyList()
    }

    private fun okno() = ShadowDialog.getLatestDialog() as AlertDialog
    /**
     * Returns the first text in the dialog that starts with t, and throws when none does.
     */
    private fun AlertDialog.tekst(t: String) = window!!.decorView.teksty().first { it.text.startsWith(t) }

    /**
     * Feature ids of the nocleg source, or null while the map, style or source is not there yet.
     */
    private fun MainActivity.pinezki(): List<String>? =
        map?.style?.getSourceAs<GeoJsonSource>("nocleg")?.geoJson?.let { JSONObject(it).getJSONArray("features") }
            ?.let { f -> List(f.length()) { f.getJSONObject(it).getJSONObject("properties").getString("id") } }

    /** Długie przytrzymanie mapy i wybór pozycji menu zaczynającej się od [pozycja]. */
    private fun MainActivity.menu(p: LatLng, pozycja: String) {
        // Long-presses the map, finds the first list entry starting with the given text, and
        // clicks it with a freshly built row view.
        map!!.performLongClick(p)
        val lv = okno().listView
        val i = (0 until lv.adapter.count).first { lv.adapter.getItem(it).toString().startsWith(pozycja) }
        lv.performItemClick(lv.adapter.getView(i, null, lv), i, i.toLong())
        ShadowLooper.idleMainLooper()
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun downloadedPlacesShowPinsOnlyForEnabledGroups() {
        // Only camping is enabled and must-see places are not forced on, so only n1 should get a
        // pin.
        Prefs.setNoclegGroups(app, setOf("camping"))
        Prefs.setMseeAlways(app, false)
        val a = start()
        czekaj { a.pinezki().orEmpty().isNotEmpty() }
        assertEquals(listOf("n1"), a.pinezki())
        val pin = a.map!!.style!!.getImage("nocleg-camping")!!
        // Top edge of the tail, inside the circle: the circle fill hides the tail outline there.
        assertEquals(0xFF1F2730.toInt(), pin.getPixel(pin.width / 2, pin.width * 66 / 96))
        // The must-see image is registered even though no must-see pin is shown.
        assertNotNull(a.map!!.style!!.getImage("nocleg-msee"))
    }

    @Test
    fun placeCardRatingPostsAndRedraws() {
        val a = start()
        czekaj { a.pinezki()?.size == 3 }
        // Zooms in on n1 so the click lands on its pin and opens its card.
        a.map!!.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(52.5, 17.5), 14.0))
        assertTrue(a.map!!.performClick(LatLng(52.5, 17.5)))
        val k = okno()
        assertNotNull(k.tekst("Pole namiotowe"))
        // Clicks child 3 of the row holding the rating prompt, then confirms. The posted body must
        // then carry "ocena":4 for app_id n1.
        k.tekst("  Oceń to miejsce").let { (it.parent as ViewGroup).getChildAt(3).performClick() }
        okno().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Waits until the card redraws from the updated karta, showing its average.
        czekaj { k.window!!.decorView.teksty().any { it.text.startsWith("Oceny: ★") } }
        assertTrue(ocena, ocena.contains("\"app_id\":\"n1\"") && ocena.contains("\"ocena\":4"))
        assertNotNull(k.tekst("  Twoja ocena"))
    }

    @Test
    fun placesListSortedByDistancePutsNearestFirst() {
        val a = start()
        czekaj { a.pinezki()?.size == 3 }
        // A long-press at 52.515, 17.515 opens the places list.
        a.menu(LatLng(52.515, 17.515), "Lista miejsc")
        czekaj { ShadowDialog.getLatestDialog()?.isShowing == true && (okno().window!!.decorView.teksty().any { it.text == "Nazwa" }) }
        val lista = okno()
        fun pierwszy() = lista.window!!.decorView.teksty().first { " · " in it.text }.text.toString()
        lista.tekst("Nazwa").performClick()
        // Sorted by name, Pole namiotowe comes first.
        assertTrue(pierwszy(), pierwszy().startsWith("Pole namiotowe"))
        lista.tekst("Odległość").performClick()
        // Sorted by distance, Wiata pod lasem comes first. At 52.52, 17.52 it is 0.005° off the
        // pressed point on each axis, closer than n1 (0.015°) and n3 (0.025° in longitude).
        assertTrue(pierwszy(), pierwszy().startsWith("Wiata pod lasem"))
    }

    @Test
    fun queuedPlaceSentAndRemovedOn2xxKeptOnNoConnection() {
        // Gives the active network validated internet capability, so the activity sees a working
        // connection.
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        val a = start()
        a.menu(LatLng(52.505, 17.505), "Zgłoś nowe miejsce")
        val d = okno()
        // The name field is found by its hint.
        d.window!!.decorView.teksty().filterIsInstance<EditText>().first { it.hint == "Nazwa" }.setText("Nowe pole")
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Counts as sent once the queue is empty and the server has the body.
        czekaj { MiejscaQueue.pending(app).isEmpty() && zgloszenie.isNotEmpty() }
        assertTrue(zgloszenie.contains("Nowe pole") && zgloszenie.contains("52.505"))

        // Switches the server to loopback. After wyslijKolejke, called directly under runBlocking,
        // the entry with stamp 7 must still be queued.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(Prefs.KEY_SERVER, "http://127.0.0.1:9/").apply()
        MiejscaQueue.add(app, 7L, "test", "camping", "Bez sieci", "", 52.5, 17.5, 10, false)
        runBlocking { a.wyslijKolejke() }
        assertEquals(listOf(7L), MiejscaQueue.pending(app).map { it.stamp })
    }

    @Test
    fun longPressInsideZanocujAreaOffersIt() {
        val a = start()
        // Waits until the zanocuj source holds the Las Testowy area.
        czekaj { a.map?.style?.getSourceAs<GeoJsonSource>("zanocuj")?.geoJson?.contains("Las Testowy") == true }
        // A long-press inside that area; the menu entry names it.
        a.menu(LatLng(50.09, 19.98), "⛺ Zanocuj tu — Zanocuj w lesie – Las Testowy")
        fun tekst() = okno().findViewById<TextView>(android.R.id.message)?.text.toString()
        // The dialog message fills in asynchronously, so the test waits for the area name.
        czekaj { "Las Testowy" in tekst() }
        val tekst = tekst()
        assertTrue(tekst, tekst.contains("Las Testowy") && tekst.contains("https://www.lasy.gov.pl/") &&
            tekst.contains("Lasy Państwowe – program „Zanocuj w lesie” (pobrano 2024-05-01)"))
    }
}
