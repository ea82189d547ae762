/*
 * Robolectric tests that open SettingsActivity, change preferences through its one
 * PreferenceFragmentCompat, and check the result where the app reads it: Prefs getters, the style
 * of a resumed MainActivity, requests recorded by a MockWebServer, toasts and the next started
 * activity. start gives the fragment, klik opens a preference's dialog, usun types a password into
 * it and confirms, and czekaj idles the main looper until an asynchronous result appears.
 */
package pl.peltanor.navi

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.preference.EditTextPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import androidx.preference.SwitchPreferenceCompat
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit 4 makes a new instance for each test, so each test has its own server.
     */
    private val server = MockWebServer()

    @After fun tearDown() = server.shutdown()

    /**
     * setup() runs create, start and resume; single() fails unless exactly one fragment is
     * attached.
     */
    private fun start(): Pair<SettingsActivity, PreferenceFragmentCompat> {
        val a = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        return a to a.supportFragmentManager.fragments.single() as PreferenceFragmentCompat
    }

    private fun PreferenceFragmentCompat.klik(key: String): AlertDialog {
        findPreference<Preference>(key)!!.performClick()
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    /**
     * Depth-first search: the view itself if it is an EditText, otherwise the first one found
     * among its children in order, or null if there is none.
     */
    private fun View.edit(): EditText? = this as? EditText
        ?: (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).edit() } }

    /**
     * Throws if the dialog has no EditText; otherwise it fills the first one and presses the
     * positive button.
     */
    private fun Dialog.usun(haslo: String) {
        window!!.decorView.edit()!!.setText(haslo)
        (this as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    /**
     * Polls every 20 ms and idles the main looper so posted work runs; after 5 s it returns
     * without failing, and the assertions that follow report the timeout.
     */
    private fun czekaj(warunek: () -> Boolean) {
        val koniec = System.currentTimeMillis() + 5000
        while (!warunek() && System.currentTimeMillis() < koniec) { ShadowLooper.idleMainLooper(); Thread.sleep(20) }
    }

    private fun odczyt() = listOf(Prefs.serverUrl(app), Prefs.bdlUrl(app, Prefs.KEY_BDL_LESNICTWA, Prefs.DEF_BDL_LESNICTWA),
        Prefs.bdlUrl(app, Prefs.KEY_BDL_ZAKAZY, Prefs.DEF_BDL_ZAKAZY), Prefs.autoReroute(app), Prefs.protectedAreas(app),
        Prefs.rotateMap(app), Prefs.tiltMap(app), Prefs.travelCamMode(app), Prefs.zoomProwadzenie(app),
        Prefs.aaZoomProwadzenie(app), Prefs.voiceDefault(app), Prefs.ostatniSzuter(app), Prefs.voiceFull(app),
        Prefs.limitZnak(app), Prefs.limitZgadywanie(app), Prefs.ratingMode(app), Prefs.roadDebug(app), Prefs.rideRec(app),
        Prefs.crashAsk(app), Prefs.colorRoute(app), Prefs.mapTheme(app), Prefs.mapSource(app), Prefs.noclegOn(app),
        Prefs.zanocujOn(app), Prefs.mseeAlways(app), Prefs.mapView(app))

    @Test
    fun screenKeepsDefaultsAndChangedSettingIsWhatPrefsReads() {
        val przed = odczyt()
        val (_, f) = start()
        // Opening the screen alone must not store values that change what Prefs returns.
        assertEquals(przed, odczyt())
        val serwer = f.findPreference<EditTextPreference>(Prefs.KEY_SERVER)!!
        serwer.text = "http://127.0.0.1:8080"
        // A trailing slash is added when it is missing; the next check shows that one already
        // present is kept.
        assertEquals("http://127.0.0.1:8080/", Prefs.serverUrl(app))
        serwer.text = "http://127.0.0.1:8080/navi/"
        assertEquals("http://127.0.0.1:8080/navi/", Prefs.serverUrl(app))
        f.findPreference<EditTextPreference>(Prefs.KEY_BDL_ZAKAZY)!!.text = "http://127.0.0.1:8080/zakazy"
        assertEquals("http://127.0.0.1:8080/zakazy", Prefs.bdlUrl(app, Prefs.KEY_BDL_ZAKAZY, Prefs.DEF_BDL_ZAKAZY))
        f.findPreference<SwitchPreferenceCompat>("rotate_map")!!.performClick()
        // performClick toggles the switch, so false means rotate_map was on before the click.
        assertEquals(false, Prefs.rotateMap(app))
    }

    @Test
    fun changedMapViewReloadsTheOpenMapsStyleWithTheAppsLayers() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(Prefs.KEY_SERVER, "http://127.0.0.1:9/").apply()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        ShadowLooper.idleMainLooper()
        // Kept so the test can prove by identity that resume loads a new style object.
        val przed = main.get().map!!.style!!
        // Paused while settings are open and resumed after the change, as when the user comes back
        // from settings.
        main.pause()
        val (_, f) = start()
        f.findPreference<ListPreference>(Prefs.KEY_MAP_VIEW)!!.value = "standard"
        main.resume()
        ShadowLooper.idleMainLooper()
        val st = main.get().map!!.style!!
        // The expected JSON comes from the same styleJson call, so this checks which style file
        // and source were used, not what the file contains.
        assertEquals(main.get().dm.styleJson("standard-style.json", main.get().zrodloMapy()), st.getJson())
        assertTrue(st !== przed && st.getLayer("route") != null && st.getLayer("ghosts") != null)
    }

    @Test
    fun deleteAccountShowsServerErrorThenClearsTokenWithRightPassword() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(Prefs.KEY_SERVER, server.url("/").toString()).apply()
        Prefs.setAuth(app, "tok", "a@b.pl")
        // Served in order: the wrong password gets a 403 with an error message, and the retry gets
        // ok.
        server.enqueue(MockResponse().setResponseCode(403).setBody("""{"error":"Nieprawidłowe hasło"}"""))
        server.enqueue(MockResponse().setBody("""{"ok":true}"""))
        val (a, f) = start()

        f.klik("delete_account").usun("zle")
        czekaj { ShadowToast.getTextOfLatestToast() != null }
        // The toast shows the error field of the 403 body, and the token survives the failure.
        assertEquals("Nieprawidłowe hasło", ShadowToast.getTextOfLatestToast())
        assertEquals("tok", Prefs.token(app))
        val req = server.takeRequest()
        assertEquals("/api/account-delete.php", req.path)
        assertEquals("Bearer tok", req.getHeader("Authorization"))
        assertEquals("""{"password":"zle"}""", req.body.readUtf8())

        f.klik("delete_account").usun("dobre")
        czekaj { Prefs.token(app) == null }
        assertNull(Prefs.token(app))
        // Success starts LoginActivity with NEW_TASK and CLEAR_TASK and finishes the screen; the
        // mask keeps any other flags out of the check.
        val next = shadowOf(a).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, next.component!!.className)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK,
            next.flags and (Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        assertTrue(a.isFinishing)
    }

    @Test
    fun learnedSpeedsShownAndResetClearsAllThreeClasses() {
        val klasy = listOf("asfalt", "szuter", "teren")
        // Each class gets 30 000 m over 3600 s, which is 30.0 km in 1.0 h at 30 km/h, the text
        // checked in the dialog.
        klasy.forEach { Prefs.addRideSample(app, it, 30_000.0, 3600.0) }
        val (_, f) = start()
        val d = f.klik("learned_speeds")
        assertTrue(d.findViewById<TextView>(android.R.id.message)!!.text.toString().contains("szuter: 30.0 km w 1.0 h, średnio 30 km/h"))
        // The positive button resets; idling the looper lets that finish before all three classes
        // are checked.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        klasy.forEach { assertNull(Prefs.learnedSpeedInfo(app, it)) }
    }
}
