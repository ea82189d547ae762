/*
 * Robolectric tests of RegionsActivity against a MockWebServer. /api/regions.php returns one
 * region "maz" and a size for the Poland-wide preview, with the status code taken from kodListy.
 * Every other request is a file download chosen by the query parameter f. It answers "dane <f>",
 * or 404 when f is listed in bledy. Tests cover the list, a full download, deletion, a failed
 * preview, a failed required tile and an expired session.
 */
package pl.peltanor.navi

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.preference.PreferenceManager
import java.io.File
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class RegionsActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()
    /**
     * File names listed here are answered with 404, so a test can make a chosen download fail.
     */
    private val bledy = HashSet<String>()
    /**
     * Status code for the region list; the expired-session test sets 401 before start.
     */
    private var kodListy = 200

    @Before fun setUp() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                if (request.path!!.startsWith("/api/regions.php")) return MockResponse().setResponseCode(kodListy).setBody(
                    """{"regions":[{"id":"maz","name":"Mazowsze","pmtiles":"maz.pmtiles","rd5":["E20_N50"],"sizeMB":12,
                    "places":"places-maz.json","lasy":"lasy-maz.bin"}],"polandLite":{"sizeMB":30}}""")
                // Every download request must carry f; if it is missing, !! throws inside
                // dispatch.
                val f = request.requestUrl!!.queryParameter("f")!!
                return if (f in bledy) MockResponse().setResponseCode(404) else MockResponse().setBody("dane $f")
            }
        }
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(Prefs.KEY_SERVER, server.url("/").toString()).apply()
        // A token and email are stored before start; the 401 test expects the token to be cleared
        // and the email passed on to login.
        Prefs.setAuth(app, "tok", "a@b.pl")
    }

    @After fun tearDown() = server.shutdown()

    private fun start() = Robolectric.buildActivity(RegionsActivity::class.java).setup().get()

    private fun czekaj(warunek: () -> Boolean) {
        val koniec = System.currentTimeMillis() + 5000
        while (!warunek() && System.currentTimeMillis() < koniec) { ShadowLooper.idleMainLooper(); Thread.sleep(20) }
    }

    /**
     * Returns the view and all of its descendants in pre-order, so buttons can be found as well as
     * texts.
     */
    private fun widoki(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { widoki(g.getChildAt(it)) } } ?: emptyList())
    private fun RegionsActivity.teksty() = widoki(findViewById(R.id.regionList)).mapNotNull { (it as? TextView)?.text?.toString() }
    private fun RegionsActivity.status() = findViewById<TextView>(R.id.regionStatus).text.toString()
    private fun RegionsActivity.pobierzMazowsze() {
        czekaj { "Mazowsze · 12 MB" in teksty() }
        // Clicks the first "Pobierz" button found in the list.
        widoki(findViewById(R.id.regionList)).first { it is Button && it.text == "Pobierz" }.performClick()
        // koniec pobierania: wynik w statusie i lista przebudowana ze stanem po pobraniu
        czekaj { (status() == "Gotowe" || status().startsWith("Region pobrany BEZ")) &&
            teksty().any { it == "Pobrany · aktywny" || it.startsWith("Brak kafli") } }
    }

    @Test
    fun listFromServerShowsRegionsWithState() {
        val a = start()
        czekaj { "Mazowsze · 12 MB" in a.teksty() }
        assertTrue(a.teksty().containsAll(listOf("Mazowsze · 12 MB", "Niepobrany", "Podgląd całej Polski · 30 MB")))
        // Loading the list also stores each region's name in Prefs under its id.
        assertEquals("Mazowsze", Prefs.regionName(app, "maz"))
    }

    @Test
    fun downloadWritesFilesAndReportsGotowe() {
        val a = start()
        a.pobierzMazowsze()
        assertEquals("Gotowe", a.status())
        // Every file is saved in filesDir under its f name with the server's body, including
        // poland-lite.pmtiles.
        for (f in listOf("maz.pmtiles", "E20_N50.rd5", "places-maz.json", "lasy-maz.bin", "poland-lite.pmtiles"))
            assertEquals("dane $f", File(app.filesDir, f).readText())
        // A region that has just been downloaded becomes the active region.
        assertEquals("maz", Prefs.activeRegion(app))
        assertTrue("Pobrany · aktywny" in a.teksty())
    }

    @Test
    fun deletingTheActiveRegionLeavesNoActiveRegion() {
        val a = start()
        a.pobierzMazowsze()
        // Deleting the active region must leave no active region, and its row must return to
        // "Niepobrany".
        widoki(a.findViewById(R.id.regionList)).first { it is Button && it.text == "Usuń" }.performClick()
        assertNull(Prefs.activeRegion(app))
        assertTrue("Niepobrany" in a.teksty())
    }

    @Test
    fun unreachablePreviewEndsWithTheFailureText() {
        // The server is switched to a closed port, so the list request fails. The preview row is
        // still shown, and its download fails.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(Prefs.KEY_SERVER, "http://127.0.0.1:9/").apply()
        val a = start()
        czekaj { a.teksty().any { it.startsWith("Podgląd całej Polski") } }
        widoki(a.findViewById(R.id.regionList)).first { it is Button && it.text == "Pobierz" }.performClick()
        // The button being enabled again marks the end of the attempt; idling once more lets the
        // final status be posted.
        czekaj { widoki(a.findViewById(R.id.regionList)).any { it is Button && it.text == "Pobierz" && it.isEnabled } }
        ShadowLooper.idleMainLooper()
        assertEquals("Nie udało się pobrać podglądu Polski", a.status())
    }

    @Test
    fun failedRequiredTileReportsMissingTiles() {
        bledy += "E20_N50.rd5"
        val a = start()
        a.pobierzMazowsze()
        // When a required routing tile fails, the region still counts as downloaded, but the
        // status and its row name the missing file.
        assertTrue(a.status(), a.status().startsWith("Region pobrany BEZ kafli do liczenia tras: E20_N50.rd5"))
        assertTrue("Brak kafli: E20_N50.rd5" in a.teksty())
    }

    @Test
    fun unauthorizedLeadsBackToLoginWithMessage() {
        kodListy = 401
        val a = start()
        // A 401 on the list makes the activity finish. It opens LoginActivity with a message and
        // the stored email, and clears the token.
        czekaj { a.isFinishing }
        val i = shadowOf(a).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, i.component!!.className)
        assertEquals("Sesja wygasła — zaloguj się ponownie", i.getStringExtra("msg"))
        assertEquals("a@b.pl", i.getStringExtra("email"))
        assertNull(Prefs.token(app))
    }
}
