/*
 * Exercises MainActivity's loop-route generation from a fixed start point and one waypoint,
 * driving the main looper with simulated time. Passing kafel as true writes a file named 15_50
 * into DataManager's segments directory before routing; with false, generation is expected to
 * fail. The tests check the three labelled variant chips and that choosing a variant applies its
 * line to NavShared. They also check that a second run replaces the first and that failure shows a
 * red message.
 */
package pl.peltanor.navi

import android.os.Looper
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import pl.peltanor.navi.data.DataManager
import pl.peltanor.navi.domain.GeoPoint
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityLoopsTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before fun setUp() {
        // The server and both BDL addresses point at a loopback address, so no outside host is
        // contacted.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(Prefs.KEY_SERVER, "http://127.0.0.1:9/")
            .putString(Prefs.KEY_BDL_LESNICTWA, "http://127.0.0.1:9/").putString(Prefs.KEY_BDL_ZAKAZY, "http://127.0.0.1:9/").apply()
    }

    private fun start(kafel: Boolean): MainActivity {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        if (kafel) File(DataManager(app).segmentsDir(), "15_50").writeText("x")
        a.startPoint = GeoPoint(52.5, 17.5)
        a.waypoints.add(GeoPoint(52.52, 17.52))
        return a
    }

    /** Przetwarza główną pętlę (z jej opóźnieniami), aż warunek przestanie być spełniony. */
    private fun MainActivity.czekaj(dopoki: MainActivity.() -> Boolean = { routing }) {
        // Advances the main looper by 200 ms of simulated time per round, running delayed tasks,
        // until the condition turns false or 20 s of real time pass. By default it waits while
        // routing is true.
        val koniec = System.currentTimeMillis() + 20000
        do { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); Thread.sleep(10) }
        while (dopoki() && System.currentTimeMillis() < koniec)
    }

    @Test
    fun loopFillsChipsAndAppliesFirstVariant() {
        val a = start(kafel = true)
        val wersja = NavShared.routeVersion
        a.startLoopVariants(60)
        // Waits until no variant slot is null, that is, until all are filled.
        a.czekaj { variants.any { it == null } }
        assertEquals(3, a.b.chipsRow.childCount)
        assertEquals(0, a.selected)
        assertEquals("Pętla A", a.variants[0]!!.label)
        // A higher routeVersion shows the first variant was applied to the shared route.
        assertTrue(NavShared.routeVersion > wersja)
        assertTrue(!a.b.result.text.contains("liczę", ignoreCase = true))
    }

    @Test
    fun loopFromStartAloneOffersThreeDifferentLoops() {
        val a = start(kafel = true)
        a.waypoints.clear()
        a.startLoopVariants(100)
        a.czekaj { variants.any { it == null } }
        assertEquals(listOf("Pętla A", "Pętla B", "Pętla C"), a.variants.map { it!!.label })
        // Neighbouring variants must not be too similar to each other.
        assertTrue(!a.tooSimilarLoop(a.variants[0]!!.line, a.variants[1]!!.line) && !a.tooSimilarLoop(a.variants[1]!!.line, a.variants[2]!!.line))
        a.b.chipsRow.getChildAt(2).performClick()
        assertEquals(2, a.selected)
        // Selecting a chip hands that variant's very line object to NavShared, hence the identity
        // check.
        assertTrue(NavShared.routeLine === a.variants[2]!!.line)
        assertEquals("", a.b.result.text.toString())
    }

    @Test
    fun newerRunReplacesTheOlderOne() {
        val a = start(kafel = true)
        a.startLoopVariants(30)
        // The second call follows the first at once. Every variant being longer than 50 000 m
        // shows the kept results are those of the call with 100.
        a.startLoopVariants(100)
        a.czekaj { variants.any { it == null } }
        assertTrue(a.variants.all { it!!.result.distanceM > 50_000 })
    }

    @Test
    fun noVariantShowsFailureInRed() {
        val a = start(kafel = false)
        a.startLoopVariants(30)
        a.czekaj()
        assertEquals("Nie udało się wygenerować pętli — spróbuj inną długość", a.b.result.text.toString())
        // The failure text is also coloured with advtrip_red.
        assertEquals(ContextCompat.getColor(a, R.color.advtrip_red), a.b.result.currentTextColor)
    }
}
