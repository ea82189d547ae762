package pl.peltanor.navi

import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {

    @Test
    fun storedTokenSkipsToMainActivity() {
        Prefs.setAuth(RuntimeEnvironment.getApplication(), "tok", "a@b.pl")
        val a = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertTrue(a.isFinishing)
        assertEquals(MainActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }

    @Test
    fun withoutTokenShowsTheForm() {
        val a = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertFalse(a.isFinishing)
        a.findViewById<View>(R.id.loginBtn).performClick()
        assertEquals("Podaj email i hasło", a.findViewById<TextView>(R.id.loginMsg).text.toString())
    }
}
