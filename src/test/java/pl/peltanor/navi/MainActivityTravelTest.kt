/*
 * Robolectric tests of riding with MainActivity. publikuj installs a hand-built L-shaped route as
 * variant 0 and applies it. jedz feeds GPS fixes through the shadow LocationManager, idling the
 * looper after each fix. Tests then check the on-screen instruction, speech captured by
 * ShadowTextToSpeech, camera modes, the speed-limit sign, the forest alert, ride stats and
 * records, and rating storage. The zegar clock is shared across calls, so fix times keep rising
 * within a test.
 */
package pl.peltanor.navi

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceManager
import java.io.DataOutputStream
import java.io.File
import java.util.zip.GZIPOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.location.modes.CameraMode
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowTextToSpeech
import pl.peltanor.navi.data.RatingStore
import pl.peltanor.navi.domain.RouteResult
import pl.peltanor.navi.domain.RouteSegment
import pl.peltanor.navi.domain.VoiceHint
import pl.peltanor.navi.nav.MaskaLasow
import pl.peltanor.navi.nav.SladPrzejechany
import pl.peltanor.navi.nav.StrazLasu

@RunWith(RobolectricTestRunner::class)
class MainActivityTravelTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * These tags are on the first leg. The limit test expects 70 km/h from them, and the rating
     * test expects them back with the class "asfalt".
     */
    private val asfalt70 = mapOf("highway" to "primary", "surface" to "asphalt", "maxspeed" to "70")
    private val track = mapOf("highway" to "track", "surface" to "gravel")

    // trasa L co ~50 m: 1,1 km na północ od (52.5, 17.5), potem 1,1 km na wschód
    private val polnoc = List(23) { doubleArrayOf(17.5, 52.5 + it * 0.00045) }
    /**
     * The east leg starts at it + 1, so the corner point is not repeated. The step is larger than
     * the north one because a degree of longitude at 52.5° N is about cos 52.5° ≈ 0.61 of a degree
     * of latitude. So 0.00074° east and 0.00045° north are both about 50 m.
     */
    private val wschod = List(22) { doubleArrayOf(17.5 + (it + 1) * 0.00074, polnoc.last()[1]) }
    /**
     * 23 + 22 = 45 points in all; the corner is index 22.
     */
    private val linia = polnoc + wschod

    @Before fun setUp() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(Prefs.KEY_SERVER, "http://127.0.0.1:9/")
            .putString(Prefs.KEY_BDL_LESNICTWA, "http://127.0.0.1:9/").putString(Prefs.KEY_BDL_ZAKAZY, "http://127.0.0.1:9/").apply()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    /**
     * Waits a fixed time with no condition: by default 5 rounds of 20 ms, idling the looper each
     * time.
     */
    private fun czekaj(ile: Int = 5) = repeat(ile) { Thread.sleep(20); ShadowLooper.idleMainLooper() }

    /**
     * The short wait after setup lets asynchronous startup work settle before the test acts.
     */
    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { czekaj() }

    /**
     * Speech is read from the most recently created TextToSpeech instance.
     */
    private fun mowione() = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).spokenTextList

    /** Publikuje trasę L (skręt w prawo na rogu) z tagami odcinków przez applySelected. */
    private fun MainActivity.publikuj(tagiDrugiego: Map<String, String>) {
        // cum holds the running distances along linia, so cum[rog] is the length of the north leg
        // and cum.last() is the whole route.
        val cum = SladPrzejechany.cum(linia)
        val rog = polnoc.size - 1
        val segs = listOf(RouteSegment(polnoc, cum[rog], 0.0, asfalt70, false),
            RouteSegment(linia.subList(rog, linia.size), cum.last() - cum[rog], cum[rog] / 1000, tagiDrugiego, false))
        // The GeoJSON line is built from the same points, so the map geometry and the guidance
        // geometry agree.
        val geo = """{"type":"FeatureCollection","features":[{"type":"Feature","properties":{},"geometry":{"type":"LineString","coordinates":[${linia.joinToString(",") { "[${it[0]},${it[1]}]" }}]}}]}"""
        // There is a single hint, placed at the corner, with the text the guidance tests expect to
        // see and hear.
        val hint = VoiceHint(polnoc[rog][0], polnoc[rog][1], 5, cum.last() - cum[rog], "skręć w prawo")
        variants[0] = MainActivity.Variant(60, RouteResult(geo, cum.last(), 0.0, voiceHints = listOf(hint), segments = segs), linia, "Trasa A")
        // applySelected(0) makes the variant that was just written the active route, as if the
        // user had picked it.
        applySelected(0)
    }

    /** Fixy GPS przez LocationManager, co 3,5 s przy 14 m/s (~50 m). */
    private var zegar = 1_000_000L
    private fun MainActivity.jedz(pkt: List<DoubleArray>) {
        val lm = shadowOf(getSystemService(LocationManager::class.java))
        for (p in pkt) {
            zegar += 3500
            lm.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                // elapsedRealtimeNanos follows the same clock as time. At 14 m/s, each 3.5 s step
                // covers 49 m, which matches the about 50 m spacing of the points.
                longitude = p[0]; latitude = p[1]; time = zegar; elapsedRealtimeNanos = zegar * 1_000_000; speed = 14f; accuracy = 5f
            })
            ShadowLooper.idleMainLooper()
        }
    }

    /**
     * Collects the text of every TextView in the tree, depth-first.
     */
    private fun View.teksty(): List<String> = when (this) {
        is TextView -> listOf(text.toString())
        is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).teksty() }
        else -> emptyList()
    }

    @Test
    fun guidanceShowsTurnSpeaksItAndArrives() {
        val a = start()
        a.publikuj(track)
        // Voice is switched on before starting so that the hints are spoken.
        a.b.voiceBtn.performClick()
        assertTrue(NavShared.voiceOn)
        a.b.goBtn.performClick()
        assertEquals(View.VISIBLE, a.b.travelBar.visibility)
        // Driving stops four points, about 200 m, before the corner. The turn instruction is
        // already shown, and it has been spoken with a distance prefix "za … metrów".
        a.jedz(polnoc.dropLast(4))
        assertEquals("skręć w prawo", a.b.instr.text.toString())
        assertTrue(a.b.travelInfo.text.contains("min"))
        assertTrue(mowione().toString(), mowione().any { it.startsWith("za ") && it.endsWith("metrów, skręć w prawo") })
        // gest puszcza kamerę, „wyśrodkuj” wraca do śledzenia z pochyleniem
        a.follow = false
        // After follow is cleared, one more fix arrives, and the camera must not be tracking.
        a.jedz(linia.subList(polnoc.size - 4, polnoc.size - 3))
        assertEquals(CameraMode.NONE, a.map!!.locationComponent.cameraMode)
        a.b.recenter.performClick()
        // After recenter, the remaining fixes run to the end of the route; tracking with a 50°
        // tilt must be back.
        a.jedz(linia.drop(polnoc.size - 3))
        assertEquals(CameraMode.TRACKING_GPS, a.map!!.locationComponent.cameraMode)
        assertEquals(50.0, a.map!!.cameraPosition.tilt, 0.0)
        // Near the corner, the bare instruction is spoken without a distance.
        assertTrue(mowione().toString(), mowione().contains("skręć w prawo"))
        assertEquals("Jesteś na miejscu", a.b.instr.text.toString())
        // Arrival must be the last thing spoken.
        assertEquals("Jesteś na miejscu.", mowione().last())
        a.b.stopBtn.performClick()
        assertEquals(View.GONE, a.b.travelBar.visibility)
    }

    @Test
    fun limitTagShowsInSign() {
        val a = start()
        a.publikuj(track)
        a.b.goBtn.performClick()
        // Three fixes on the first leg put the rider on the segment with maxspeed 70.
        a.jedz(polnoc.take(3))
        assertEquals(View.VISIBLE, a.b.znakLimitu.visibility)
        assertEquals("Ograniczenie 70 km/h", a.b.znakLimitu.contentDescription)
    }

    @Test
    fun forestAlertAfter250mOnTrackInMask() {
        // maska „las”: cała siatka 40×40 km ustawiona (format Zabudowa)
        DataOutputStream(GZIPOutputStream(File(app.filesDir, "lasy-las.bin").outputStream())).use {
            it.write("ADVZAB1 ".toByteArray()); it.writeDouble(52.3); it.writeDouble(17.3)
            it.writeInt(40); it.writeInt(40); it.writeInt(1000); it.writeDouble(67770.0)
            it.write(ByteArray(5 * 40) { -1 })
        }
        // The mask file name lasy-<region>.bin matches the region "las", which is made active
        // next.
        MaskaLasow.zapomnij("las")
        Prefs.setActiveRegion(app, "las")
        val a = start()
        a.publikuj(track)
        a.b.voiceBtn.performClick()
        a.b.goBtn.performClick()
        czekaj()
        // This covers the whole north leg plus two points, about 100 m, on the track leg: too
        // short for the alert.
        a.jedz(polnoc + wschod.take(2))
        assertFalse(mowione().contains(StrazLasu.KOMUNIKAT))
        // Five more points bring the distance on the track leg to about 350 m, past the 250 m in
        // the test name, so the alert must be spoken.
        a.jedz(wschod.drop(2).take(5))
        assertTrue(mowione().contains(StrazLasu.KOMUNIKAT))
    }

    @Test
    fun recordedRideSummaryAndBeatenRecord() {
        // The ride_rec preference makes stopping a ride show the summary dialog read below.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("ride_rec", true).apply()
        val a = start()
        // Each ride starts free riding, covers the first n points of the north leg, stops, and
        // reads the stats texts before closing the dialog.
        fun przejazd(n: Int): List<String> {
            a.b.freerideBtn.performClick()
            a.jedz(polnoc.take(n))
            a.b.stopBtn.performClick()
            val d = ShadowDialog.getLatestDialog() as AlertDialog
            val t = d.findViewById<ViewGroup>(R.id.rideStats)!!.teksty()
            d.findViewById<View>(R.id.btnRideDone)!!.performClick()
            return t
        }
        val pierwszy = przejazd(10)
        // 10 points give 9 gaps of about 50 m, shown as 451 m. The first ride has nothing to beat,
        // so no record is shown.
        assertEquals("Dystans: 451 m", pierwszy.first())
        assertFalse(pierwszy.any { it.contains("Nowy rekord") })
        val drugi = przejazd(20)
        // 20 points give 19 gaps, 952 m. This is longer than the first ride, so "Najdłuższy
        // przejazd" is reported as a new record.
        assertEquals("Dystans: 952 m", drugi.first())
        assertTrue(drugi.toString(), drugi.contains("🏆 Nowy rekord: Najdłuższy przejazd"))
        // Each recorded ride leaves one .gpx file in the tracks folder.
        assertEquals(2, File(app.filesDir, "tracks").listFiles { f -> f.name.endsWith(".gpx") }!!.size)
        // The driver card is built after both rides, so its record texts come from what the rides
        // stored.
        val karta = Robolectric.buildActivity(DriverCardActivity::class.java).setup().get().findViewById<ViewGroup>(R.id.cardRecords).teksty()
        assertTrue(karta.toString(), karta.any { it.startsWith("Najdalej od domu: 1,0 km") })
    }

    @Test
    fun ratingTapStoresSegmentAndExportsAsWaypoint() {
        // The rating_mode preference makes the rating buttons visible once guidance starts.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("rating_mode", true).apply()
        val a = start()
        a.publikuj(track)
        a.b.goBtn.performClick()
        assertEquals(View.VISIBLE, a.b.rateButtons.visibility)
        a.jedz(polnoc.take(3))
        // The tap stores the segment under the last fix (polnoc[2]) with that segment's tags and
        // class. The button only sets the type "szuter".
        a.b.rateGravel.performClick()
        val store = RatingStore(app.filesDir)
        val r = store.list(store.todayFile()).single()
        assertEquals("szuter", r.type)
        assertEquals(asfalt70, r.tags)
        assertEquals("asfalt", r.segCls)
        assertEquals(polnoc[2][1], r.lat, 1e-9)
        // The GPX export writes each rating as a waypoint named by its type.
        assertTrue(store.toGpx(store.todayFile()).contains("<wpt lat=\"${r.lat}\" lon=\"${r.lon}\"><name>szuter</name>"))
        // A file whose JSON is cut off must survive delete: the file is still on disk afterwards.
        val ucieta = File(store.todayFile().parentFile, "oceny-2026-01-01.json").apply { writeText("[{\"createdAt\":1") }
        store.delete(ucieta, 1)
        assertTrue(ucieta.exists())
    }
}
