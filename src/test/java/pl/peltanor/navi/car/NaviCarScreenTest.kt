/*
 * Drives NaviSession to RESUMED with the car-app testing library and takes the top screen from
 * TestScreenManager. It then checks that screen's NavigationTemplate twice: first with no route,
 * then after a route and one voice hint are published to NavShared, with the position taken from
 * NavState.location.
 */
package pl.peltanor.navi.car

import android.content.Intent
import android.location.Location
import androidx.car.app.navigation.model.NavigationTemplate
import androidx.car.app.testing.SessionController
import androidx.car.app.testing.TestCarContext
import androidx.car.app.testing.TestScreenManager
import androidx.lifecycle.Lifecycle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import pl.peltanor.navi.NavShared
import pl.peltanor.navi.domain.VoiceHint
import pl.peltanor.navi.nav.NavState

@RunWith(RobolectricTestRunner::class)
class NaviCarScreenTest {

    @Test
    fun sessionBuildsTheNavigationTemplateWithTheNextTurn() {
        val ctx = TestCarContext.createCarContext(RuntimeEnvironment.getApplication())
        SessionController(NaviSession(), ctx, Intent()).moveToState(Lifecycle.State.RESUMED)
        val screen = ctx.getCarService(TestScreenManager::class.java).top
        assertEquals(NaviCarScreen::class.java, screen.javaClass)
        // Cleared first so the template built before publishing has no routing info.
        NavShared.clear()
        NavState.location = Location("gps").apply { latitude = 50.0; longitude = 19.92 }
        assertNull((screen.onGetTemplate() as NavigationTemplate).navigationInfo)
        // The route runs east along latitude 50 from 19.9 to 19.95, then north; the hint sits at
        // the corner.
        NavShared.publish(null, listOf(doubleArrayOf(19.9, 50.0), doubleArrayOf(19.95, 50.0), doubleArrayOf(19.95, 50.05)),
            listOf(VoiceHint(19.95, 50.0, 2, 5560.0, "skręć w lewo")), 50.05, 19.95)
        NavState.location = Location("gps").apply { latitude = 50.0; longitude = 19.92 }
        val t = screen.onGetTemplate() as NavigationTemplate
        assertEquals(listOf("Miejsca", "Głos wył."), t.actionStrip!!.actions.map { it.title.toString() })
        // The current step is the next turn, built from the one published hint.
        val krok = (t.navigationInfo as androidx.car.app.navigation.model.RoutingInfo).currentStep!!
        assertEquals("skręć w lewo", krok.cue.toString())
        // 0,03° długości na 50° szerokości ≈ 2,1 km wzdłuż trasy do zakrętu
        assertEquals(2.1, (t.navigationInfo as androidx.car.app.navigation.model.RoutingInfo).currentDistance!!.displayDistance, 0.1)
    }
}
