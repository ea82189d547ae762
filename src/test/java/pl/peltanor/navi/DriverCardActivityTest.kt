/*
 * Checks DriverCardActivity against a DriverProfile stored in filesDir. Two rides saved before
 * launch must show the summed distance, the ride and day counts and the best records. The reset
 * dialog must then clear the records while the totals and saved rides remain.
 */
package pl.peltanor.navi

import android.content.DialogInterface
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import pl.peltanor.navi.data.DriverProfile
import pl.peltanor.navi.data.RideStats

@RunWith(RobolectricTestRunner::class)
class DriverCardActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun DriverCardActivity.tekst(id: Int) = findViewById<TextView>(id).text.toString()

    private fun DriverCardActivity.rekordy(): List<String> {
        val l = findViewById<LinearLayout>(R.id.cardRecords)
        return (0 until l.childCount).map { (l.getChildAt(it) as TextView).text.toString() }
    }

    @Test
    fun showsTotalsAndBetterRecordAndResetKeepsTotals() {
        val p = DriverProfile(app.filesDir)
        // One day in milliseconds. The second ride starts a day after the first, so the card shows
        // 2 riding days and a 2-day streak.
        val dzien = 86_400_000L
        p.add(RideStats("a.gpx", 1_700_000_000_000L, distanceM = 10_000.0, movingS = 1800, maxSpeedKmh = 100.0))
        p.add(RideStats("b.gpx", 1_700_000_000_000L + dzien, distanceM = 20_000.0, movingS = 3600, maxSpeedKmh = 130.0))

        val a = Robolectric.buildActivity(DriverCardActivity::class.java).setup().get()
        // 10 km plus 20 km gives 30,0 km, written with a comma.
        assertEquals("30,0 km w siodle", a.tekst(R.id.cardHeadline))
        assertEquals("Przejazdy: 2 · dni jazdy: 2 · najdłuższa seria: 2 dni", a.tekst(R.id.cardSubline))
        // Both records come from b.gpx: 130 km/h beats 100, and 20 km beats 10.
        assertTrue(a.rekordy().contains("Prędkość maksymalna: 130,0 km/h (b.gpx)"))
        assertTrue(a.rekordy().contains("Najdłuższy przejazd: 20,0 km (b.gpx)"))

        // Reset needs the positive button of the confirmation dialog. The main looper is idled so
        // the result reaches the views before the checks.
        a.findViewById<TextView>(R.id.cardReset).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals("30,0 km w siodle", a.tekst(R.id.cardHeadline))
        assertTrue(a.rekordy().contains("Prędkość maksymalna: —"))
        // The profile on disk still counts both rides after the reset.
        assertEquals(2, p.load().totals.rides)
    }
}
