/*
 * Robolectric tests of what MainActivity does when it starts: the setup wizard and then the
 * onboarding on first run, swipe paging in the onboarding, offering a waiting crash report,
 * offering an update and starting the installer, and the zoom and compass buttons. A
 * MockWebServer, registered as KEY_SERVER in setUp, answers each request. version.json gets the
 * mutable wersja string, advtrip.apk gets a short body and anything else gets "ok". Each path is
 * recorded with its request body in odebrane, so tests can check what the app sent.
 */
package pl.peltanor.navi

import android.content.DialogInterface
import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceManager
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.camera.CameraUpdateFactory
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import pl.peltanor.navi.nav.CrashReporter
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class MainActivityStartupTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()
    /**
     * A thread-safe list, because dispatch runs on the server's own thread while the test thread
     * reads the list.
     */
    private val odebrane = CopyOnWriteArrayList<Pair<String, String>>()
    /**
     * With versionCode 0 the other tests get no update dialog; for example, the second start in
     * the first test adds no shown dialogs. newerVersionOffersUpdateAndOpensInstaller raises it to
     * 999 before starting the activity.
     */
    private var wersja = """{"versionCode":0,"versionName":"0.1"}"""

    @Before fun setUp() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val sciezka = request.path!!
                // The body is read here, inside dispatch, so that the content of uploads such as
                // the crash report can be compared later.
                odebrane += sciezka to request.body.readUtf8()
                return when {
                    sciezka.endsWith("version.json") -> MockResponse().setBody(wersja)
                    sciezka.endsWith("advtrip.apk") -> MockResponse().setBody("APK")
                    else -> MockResponse().setBody("ok")
                }
            }
        }
        server.start()
        // Every request the app makes to its server goes to the mock server from here on.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(Prefs.KEY_SERVER, server.url("/").toString()).apply()
    }

    /**
     * The server is shut down after each test, because each test instance starts its own.
     */
    @After fun tearDown() = server.shutdown()

    private fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * Marks both the wizard and the onboarding as done, so that their dialogs don't cover the
     * dialog a test is waiting for.
     */
    private fun poStarcie() { Prefs.setSetupWizardDone(app); Prefs.setOnboardingSeen(app) }

    private fun czekaj(warunek: () -> Boolean) {
        val koniec = System.currentTimeMillis() + 5000
        // Polls for at most 5 s. Unlike the planning tests, it returns silently on timeout, and
        // the assertion that follows reports the failure.
        while (!warunek() && System.currentTimeMillis() < koniec) { ShadowLooper.idleMainLooper(); Thread.sleep(20) }
    }

    /**
     * Collects every TextView in the tree depth-first. A view that is neither a TextView nor a
     * ViewGroup contributes nothing.
     */
    private fun View.teksty(): List<TextView> = (this as? TextView)?.let { listOf(it) }
        ?: (this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).teksty() } } ?: emptyList()

    /**
     * Needs an exact text match and returns null when no view in the dialog has that text.
     */
    private fun AlertDialog.tekst(t: String): TextView? = window!!.decorView.teksty().firstOrNull { it.text.toString() == t }

    private fun ostatni() = ShadowDialog.getLatestDialog() as AlertDialog

    @Test
    fun firstStartShowsWizardThenOnboardingAndSecondStartNeither() {
        start()
        ShadowLooper.idleMainLooper()
        val kreator = ostatni()
        // With fresh preferences, the first dialog shown is page 1 of 4 of the startup settings.
        assertTrue(kreator.tekst("Ustawienia startowe (1/4) — Widok w jeździe") != null)
        // The negative button ends the wizard early. As asserted next, it still marks the wizard
        // done and goes on to show the onboarding.
        kreator.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(Prefs.setupWizardDone(app))
        val poradnik = ostatni()
        // The identity check ensures the onboarding is a new dialog and not the wizard still
        // showing.
        assertTrue(poradnik !== kreator && poradnik.isShowing)
        poradnik.tekst("Pomiń")!!.performClick()
        assertFalse(poradnik.isShowing)
        assertTrue(Prefs.onboardingSeen(app))

        // The number of shown dialogs is captured so that the second start, with both flags set,
        // can be checked to add none.
        val ile = ShadowDialog.getShownDialogs().size
        start()
        ShadowLooper.idleMainLooper()
        assertEquals(ile, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun flingOnOnboardingMovesOnePage() {
        // Only the wizard is marked done, so the onboarding dialog is the one shown at start.
        Prefs.setSetupWizardDone(app)
        start()
        ShadowLooper.idleMainLooper()
        val tytul = ostatni().tekst("Zaplanuj trasę")!!
        // Touch events go to the parent of the title, the content area that handles swipes.
        val tresc = tytul.parent as View
        val t = SystemClock.uptimeMillis()
        // A swipe from x 600 to x 150 in 90 ms, which is 450 px to the left. The test expects it
        // to move from the "Zaplanuj trasę" page to the next page "Jedź", and no further.
        for ((dt, akcja, x) in listOf(Triple(0L, MotionEvent.ACTION_DOWN, 600f), Triple(30L, MotionEvent.ACTION_MOVE, 450f),
                Triple(60L, MotionEvent.ACTION_MOVE, 300f), Triple(90L, MotionEvent.ACTION_UP, 150f)))
            tresc.dispatchTouchEvent(MotionEvent.obtain(t, t + dt, akcja, x, 5f, 0))
        assertEquals("Jedź", tytul.text.toString())
    }

    @Test
    fun waitingCrashReportIsOfferedAndSent() {
        poStarcie()
        File(app.filesDir, "crash").mkdirs()
        // A file in filesDir/crash is what CrashReporter.oczekujacy reports as waiting, so startup
        // offers to send it.
        File(app.filesDir, "crash/crash-1.txt").writeText("ADVTRIP awaria")
        start()
        ShadowLooper.idleMainLooper()
        val d = ostatni()
        assertEquals("Raport awarii", d.tekst("Raport awarii")?.text)
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Sending runs in the background; the test waits until no report is reported as waiting.
        czekaj { CrashReporter.oczekujacy(app) == null }
        // The report must be posted to /api/crash.php with the file contents as the body.
        assertTrue(odebrane.contains("/api/crash.php" to "ADVTRIP awaria"))
        assertNull(CrashReporter.oczekujacy(app))
    }

    @Test
    fun newerVersionOffersUpdateAndOpensInstaller() {
        poStarcie()
        wersja = """{"versionCode":999,"versionName":"9.9"}"""
        val a = start()
        // The version check is asynchronous, so the test waits for any dialog before reading it.
        czekaj { ShadowDialog.getLatestDialog() != null }
        val d = ostatni()
        assertNotNull(d.tekst("Nowa wersja 9.9"))
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        var intent: Intent? = null
        // The download finishes off the main thread, so the started activity is polled. intent is
        // assigned inside the lambda so it can be checked afterwards.
        czekaj { intent = shadowOf(a).nextStartedActivity; intent != null }
        assertEquals("application/vnd.android.package-archive", intent!!.type)
        // The APK is handed to the installer through a content: URI rather than a file path.
        assertEquals("content", intent!!.data!!.scheme)
    }

    @Test
    fun zoomAndCompassButtonsMoveTheCamera() {
        poStarcie()
        val a = start()
        ShadowLooper.idleMainLooper()
        // After the looper is idled, the map must be ready; !! fails the test if it is not.
        val m = a.map!!
        val z = m.cameraPosition.zoom
        a.b.zoomIn.performClick()
        // Each zoom button changes the zoom by exactly 1, so zooming in and then out returns to
        // the starting level.
        assertEquals(z + 1, m.cameraPosition.zoom, 1e-9)
        a.b.zoomOut.performClick()
        assertEquals(z, m.cameraPosition.zoom, 1e-9)
        m.moveCamera(CameraUpdateFactory.bearingTo(90.0))
        // The needle rotates by the negative of the camera bearing: a bearing of 90 gives -90.
        assertEquals(-90f, a.b.compassNeedle.rotation)
        a.b.compassBtn.performClick()
        // The compass button turns the camera back to north, a bearing of 0.
        assertEquals(0.0, m.cameraPosition.bearing, 1e-9)
    }
}
