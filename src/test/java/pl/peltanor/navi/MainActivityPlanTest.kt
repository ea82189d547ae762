/*
 * Robolectric tests of route planning in MainActivity. Each test builds the activity and sets a
 * start and destination, either directly or from a simulated GPS fix. It then polls the main
 * looper until background routing ends and checks the results: the summary panel, the chosen
 * variant, the error text, the saved-routes dialog or the waypoints editor. Routing gets past its
 * tile check only when a file named 15_50 exists in the segments directory. One test leaves that
 * file out on purpose to get the missing-tiles message.
 */
package pl.peltanor.navi

import android.Manifest
import android.content.DialogInterface
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import pl.peltanor.navi.data.DataManager
import pl.peltanor.navi.domain.GeoPoint
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityPlanTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before fun setUp() {
        // nic nie wychodzi do sieci: serwer i BDL na zamkniętym porcie
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(Prefs.KEY_SERVER, "http://127.0.0.1:9/")
            .putString(Prefs.KEY_BDL_LESNICTWA, "http://127.0.0.1:9/").putString(Prefs.KEY_BDL_ZAKAZY, "http://127.0.0.1:9/").apply()
    }

    /**
     * setup() runs the activity through create, start and resume, so its views, listeners and
     * location handling exist before a test touches them.
     */
    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun czekaj(warunek: () -> Boolean) {
        // The condition is checked before each sleep, so a condition that is already true returns
        // at once. Otherwise the helper gives up after 200 rounds of 50 ms, about 10 s, and
        // throws. Idling the main looper on each round delivers results that the routing thread
        // has posted back.
        repeat(200) { if (warunek()) return; Thread.sleep(50); ShadowLooper.idleMainLooper() }
        throw AssertionError("nie doczekano")
    }

    /**
     * Depth-first search that returns the first TextView whose text starts with t, or null when
     * none does. Because it matches a prefix, a row that begins with the route name still counts.
     */
    private fun View.tekst(t: String): TextView? = when {
        this is TextView && text.startsWith(t) -> this
        this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).tekst(t) }
        else -> null
    }

    /**
     * The start is assigned directly, then setDestination is called. Callers then wait for the
     * routing that follows. These coordinates are the ones asserted after a saved route is
     * reopened.
     */
    private fun zaplanuj(a: MainActivity) {
        a.startPoint = GeoPoint(50.06, 19.94)
        a.setDestination(GeoPoint(50.10, 19.99), "Ojców")
    }

    @Test
    fun gpsFixBeforeARideIsTheRouteStart() {
        // With this file in the segments directory, routing gets past the check whose message
        // routingExceptionShowsInResult expects (it names 15_50). Its contents are only "x".
        File(DataManager(app).segmentsDir().apply { mkdirs() }, "15_50").writeText("x")
        // The permission is granted before start(), so the activity can use the LocationManager
        // that is fed the fix below.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val a = start()
        shadowOf(a.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 50.06; longitude = 19.94; time = 1000; elapsedRealtimeNanos = 1_000_000_000
        })
        // Idling the looper delivers the simulated fix to the activity before the destination is
        // set, so the fix is already known when routing begins.
        ShadowLooper.idleMainLooper()
        a.setDestination(GeoPoint(50.10, 19.99), "Ojców")
        czekaj { a.b.routeSummary.visibility == View.VISIBLE }
        // Points in a variant line are stored as [lon, lat], so index 0 of the first point is the
        // longitude 19.94. That value is the GPS fix, which shows the route starts where the
        // device is.
        assertEquals(19.94, a.variants[0]!!.line.first()[0], 1e-6)
    }

    @Test
    fun routingExceptionShowsInResult() {
        val a = start()
        zaplanuj(a)
        // No segment file is written here, so routing fails. The test waits only for the routing
        // flag to drop, then expects the failure text, including the tile name, in the result
        // view.
        czekaj { !a.routing }
        assertTrue(a.b.result.text.toString(), a.b.result.text.contains("Brak kafli do liczenia tras (15_50)"))
    }

    @Test
    fun routeSummaryPublishedSavedAndOpened() {
        File(DataManager(app).segmentsDir().apply { mkdirs() }, "15_50").writeText("x")
        val a = start()
        zaplanuj(a)
        czekaj { a.b.routeSummary.visibility == View.VISIBLE }
        assertTrue(a.b.routeSummaryText.text.contains("km"))
        // The GeoJSON of the selected variant must be the same string that is published in
        // NavShared.routeGeoJson.
        assertEquals(a.variants[0]!!.result.geoJson, NavShared.routeGeoJson)

        a.b.summarySaveBtn.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        // Both points are cleared so that the assertions below can only pass if opening the saved
        // route restores them.
        a.startPoint = null; a.destPoint = null
        a.b.myRoutesChip.performClick()
        val lista = ShadowDialog.getLatestDialog() as AlertDialog
        // The saved route is found in the list dialog by a row whose text starts with the
        // destination name "Ojców".
        lista.window!!.decorView.tekst("Ojców")!!.performClick()
        assertEquals(GeoPoint(50.10, 19.99), a.destPoint)
        assertEquals(GeoPoint(50.06, 19.94), a.startPoint)
        // Opening a saved route plans it again, so the test waits for routing to end and the
        // summary to reappear.
        czekaj { !a.routing && a.b.routeSummary.visibility == View.VISIBLE }
    }

    @Test
    fun waypointsEditorUpDownDelete() {
        val a = start()
        val (s, w1, w2, c) = listOf(GeoPoint(50.0, 19.0), GeoPoint(50.1, 19.1), GeoPoint(50.2, 19.2), GeoPoint(50.3, 19.3))
        a.startPoint = s; a.waypoints.addAll(listOf(w1, w2)); a.destPoint = c
        a.b.waypointsBtn.performClick()
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        // The RecyclerView is the first child of the dialog's custom content area. It is measured
        // and laid out by hand because findViewHolderForAdapterPosition only finds holders for
        // rows that have been laid out.
        val rv = d.findViewById<ViewGroup>(androidx.appcompat.R.id.custom)!!.getChildAt(0) as RecyclerView
        rv.measure(0, 0); rv.layout(0, 0, 1000, 2000)
        // The editor shows start, waypoints and destination as one list: position 0 is the start
        // and the last position is the destination.
        fun wiersz(i: Int) = rv.findViewHolderForAdapterPosition(i) as WaypointsViewHolder
        wiersz(1).down.performClick()            // s, w2, w1, c
        // After a move, the adapter change is handled on the looper, and a new layout pass is
        // needed before the holders match the new order for the next lookup.
        ShadowLooper.idleMainLooper(); rv.layout(0, 0, 1000, 2000)
        wiersz(3).up.performClick()              // s, w2, c, w1
        ShadowLooper.idleMainLooper(); rv.layout(0, 0, 1000, 2000)
        wiersz(0).del.performClick()             // w2, c, w1
        ShadowLooper.idleMainLooper()
        // Confirming writes the list back: the first entry becomes the start, the last becomes the
        // destination and the rest are waypoints. For w2, c, w1 this gives start w2, waypoints [c]
        // and destination w1.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(w2, a.startPoint)
        assertEquals(listOf(c), a.waypoints)
        assertEquals(w1, a.destPoint)
    }
}
