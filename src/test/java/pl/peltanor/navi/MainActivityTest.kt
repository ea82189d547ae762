/*
 * Robolectric tests of two MainActivity controls. One checks that text typed in the search box
 * filters the active region's places file and that picking a result sets the destination and
 * history. The other checks that the bias slider asks for confirmation when a last track is saved,
 * and restores its earlier value when cancelled.
 */
package pl.peltanor.navi

import android.content.DialogInterface
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceManager
import org.junit.Assert.assertEquals
import pl.peltanor.navi.domain.GeoPoint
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
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before fun setUp() {
        // The server address points at a closed local port, so startup requests fail instead of
        // leaving the machine.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(Prefs.KEY_SERVER, "http://127.0.0.1:9/").apply()
    }

    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @Test
    fun typedTextReachesSearch() {
        // The places file is named places-<region>.json, and region "test" is made active next so
        // that this file is the one searched.
        File(app.filesDir, "places-test.json").writeText("""[{"name":"Kraków","lat":50.06,"lon":19.94,"kind":"city"}]""")
        Prefs.setActiveRegion(app, "test")
        val a = start()
        a.b.searchInput.setText("krak")
        // Idling the looper lets the results list update after the text change.
        ShadowLooper.idleMainLooper()
        val row = a.b.searchResults.getChildAt(0).findViewById<TextView>(R.id.rowTitle)
        assertEquals("Kraków", row.text.toString())
        a.b.searchResults.getChildAt(0).performClick()
        assertEquals(GeoPoint(50.06, 19.94), a.destPoint)
        // The chosen place must also be recorded first in the search history.
        assertEquals("Kraków", Prefs.searchHistory(app).first().name)
    }

    @Test
    fun biasDragGoesThroughConfirmReplaceTrack() {
        // A saved last track is what makes a bias change ask for confirmation before that track is
        // replaced.
        Prefs.saveLastTrack(app, "/sdcard/slad.gpx")
        val a = start()
        val przed = a.b.bias.progress
        // There is no real drag, so the seek bar's listener is driven directly in the order start,
        // change, stop.
        val l = shadowOf(a.b.bias).onSeekBarChangeListener
        l.onStartTrackingTouch(a.b.bias)
        a.b.bias.progress = 95
        // While dragging, the label already shows the text for the new value.
        assertEquals(a.biasLabelText(95), a.b.biasLabel.text.toString())
        l.onStopTrackingTouch(a.b.bias)
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(d.isShowing)
        // Cancelling must restore both the earlier progress and its label.
        d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(przed, a.b.bias.progress)
        assertEquals(a.biasLabelText(przed), a.b.biasLabel.text.toString())
    }
}
