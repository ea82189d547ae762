/*
 * Robolectric tests of DataManager: which region files a download plan lists, and which tile
 * source mapSourceUri returns. The source depends on the map mode, how much of the viewport the
 * local region covers, and a boolean flag. The pmtiles helper writes a local region file that
 * holds only the magic and the W,S,E,N bounds; the source test also sets a server, a token and a
 * validated network.
 */
package pl.peltanor.navi.data

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.preference.PreferenceManager
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.geometry.LatLngBounds
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import pl.peltanor.navi.Prefs
import pl.peltanor.navi.RegionInfo

@RunWith(RobolectricTestRunner::class)
class DataManagerTest {
    private val app = RuntimeEnvironment.getApplication()

    /** Plik regionu z nagłówkiem PMTiles (127 bajtów) i obrysem W,S,E,N. */
    private fun pmtiles(id: String, vararg wsen: Double): File {
        val buf = ByteBuffer.allocate(127).order(ByteOrder.LITTLE_ENDIAN).put("PMTiles".toByteArray())
        // Bounds are stored as little-endian ints of degrees × 1e7 from offset 102: W 20.0 → 200
        // 000 000, then S, E and N at 106, 110 and 114.
        wsen.forEachIndexed { i, v -> buf.putInt(102 + 4 * i, (v * 1e7).toInt()) }
        return File(app.filesDir, "$id.pmtiles").apply { writeBytes(buf.array()) }
    }

    private fun tryb(t: String) = PreferenceManager.getDefaultSharedPreferences(app).edit().putString("map_source", t).apply()

    @Test
    fun planPobieraniaSkipsPresentFiles() {
        val r = RegionInfo("maz", "Mazowsze", "maz.pmtiles", listOf("E20_N50.rd5", "E20_N55.rd5"), 12,
            placesKey = "places-maz.json", lasyKey = "lasy-maz.bin")
        val jest = setOf("maz.pmtiles", "E20_N50.rd5", "places-maz.json")
        val plan = DataManager.planPobierania(r, { it in jest }, zPodgladem = false)
        // Only the missing files are planned, in order: the second rd5 tile, marked required, and
        // the lasy file, marked not required.
        assertEquals(listOf("E20_N55.rd5", "lasy-maz.bin"), plan.map { it.plik })
        assertEquals(listOf(true, false), plan.map { it.wymagany })
    }

    @Test
    fun mapSourceFollowsModeCoverageAndHysteresis() {
        val lokalne = "pmtiles://file://" + pmtiles("maz", 20.0, 52.0, 21.0, 53.0).absolutePath
        val online = "pmtiles://http://srv/api/tile.php?f=poland.pmtiles&token=tok"
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(Prefs.KEY_SERVER, "http://srv/").apply()
        Prefs.setAuth(app, "tok", "a@b.pl")
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        val dm = DataManager(app)
        // from takes north, east, south, west; this frame lies wholly inside the region (52–53° N,
        // 20–21° E), and obok lies wholly outside it.
        val wewnatrz = LatLngBounds.from(52.9, 20.9, 52.1, 20.1)
        val obok = LatLngBounds.from(53.0, 23.0, 52.0, 22.0)
        // Its latitude 52.3–53.3 overlaps the region's 52–53 for 0.7 of its height, and its
        // longitude lies fully inside.
        val wPolowie = LatLngBounds.from(53.3, 21.0, 52.3, 20.0) // 70% kadru w regionie

        tryb("offline")
        assertEquals(lokalne, dm.mapSourceUri(obok, false))
        tryb("online")
        assertEquals(online, dm.mapSourceUri(wewnatrz, true))
        tryb("auto")
        assertEquals(lokalne, dm.mapSourceUri(wewnatrz, false))
        assertEquals(online, dm.mapSourceUri(obok, true))
        // At 70% coverage the result follows the boolean argument: true keeps the local file,
        // false stays online.
        assertEquals(lokalne, dm.mapSourceUri(wPolowie, true))
        assertEquals(online, dm.mapSourceUri(wPolowie, false))
    }
}
