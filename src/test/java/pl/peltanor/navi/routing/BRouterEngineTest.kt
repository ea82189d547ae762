/*
 * Tests BRouterEngine.trasaOffline with segment and profile files in a temporary folder. When the
 * tile it looks for is present, it returns an offline route; when the tile is missing, it throws a
 * RoutingException naming that tile.
 */
package pl.peltanor.navi.routing

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pl.peltanor.navi.domain.GeoPoint
import pl.peltanor.navi.domain.RouteProfile
import java.io.File

@RunWith(RobolectricTestRunner::class)
class BRouterEngineTest {
    @get:Rule val tmp = TemporaryFolder()

    private fun engine(): BRouterEngine {
        val seg = tmp.newFolder("segments")
        val profil = tmp.newFile("moto-adventure.brf").apply { writeText("assign gravel_bias = 0.6\n") }
        return BRouterEngine(seg, profil)
    }

    @Test
    fun trasaOfflineGivesSegmentsAndVoiceHints() = runBlocking {
        val e = engine()
        // Kafel nazwany tak, jak go szuka sprawdzKafle przy pustych przedrostkach.
        File(tmp.root, "segments/15_50").writeText("x")
        // East from 19.94 to 19.99 at 50.06° N is about 3.6 km, then north to 50.10 is about 4.4
        // km, about 8 km in all; the single bend, from east to north, is a left turn.
        val r = e.trasaOffline(listOf(GeoPoint(50.06, 19.94), GeoPoint(50.06, 19.99), GeoPoint(50.10, 19.99)), RouteProfile())
        assertTrue(r.offline)
        assertTrue(r.distanceM in 7000.0..9000.0)
        assertTrue(r.segments.isNotEmpty())
        assertEquals(1, r.voiceHints.size)
        assertEquals("skręć w lewo", r.voiceHints[0].text)
    }

    @Test
    fun missingTileStopsOfflineRouting() = runBlocking {
        // No 15_50 file is created here, so routing must fail and name the missing tile.
        val ex = runCatching { engine().trasaOffline(listOf(GeoPoint(50.06, 19.94), GeoPoint(50.1, 19.99)), RouteProfile()) }
            .exceptionOrNull()
        assertTrue(ex is RoutingException && ex.message!!.contains("15_50"))
    }
}
