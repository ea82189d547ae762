/*
 * Runs LoginActivity against a MockWebServer whose URL is saved as the server preference before
 * each launch. The tests cover a stored token jumping to MainActivity, empty-field validation, and
 * the privacy link built from the server URL. They also cover a login request and its stored
 * token, error text from an HTTP error and from a lost connection, and the forgot-password flow.
 * Replies arrive asynchronously, so results are read through komunikat, which waits for the status
 * text to change.
 */
package pl.peltanor.navi

import android.view.View
import android.widget.TextView
import androidx.preference.PreferenceManager
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Each test queues its own responses; tearDown shuts the server down.
     */
    private val server = MockWebServer()

    @After fun tearDown() = server.shutdown()

    private fun start(url: String = server.url("/").toString()): LoginActivity {
        // The server URL must be in preferences before setup(), because the activity is built
        // right after.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(Prefs.KEY_SERVER, url).apply()
        return Robolectric.buildActivity(LoginActivity::class.java).setup().get()
    }

    private fun LoginActivity.wpisz(email: String, haslo: String) {
        findViewById<TextView>(R.id.email).text = email
        findViewById<TextView>(R.id.password).text = haslo
    }

    /**
     * Polls the status text until it differs from the given in-progress text, the activity
     * finishes, or 5 s pass. It idles the main looper each round so posted UI updates run, and
     * returns the last text either way.
     */
    private fun LoginActivity.komunikat(poczatkowy: String): String {
        val msg = findViewById<TextView>(R.id.loginMsg)
        val koniec = System.currentTimeMillis() + 5000
        while (msg.text.toString() == poczatkowy && !isFinishing && System.currentTimeMillis() < koniec) {
            ShadowLooper.idleMainLooper(); Thread.sleep(20)
        }
        return msg.text.toString()
    }

    @Test
    fun storedTokenSkipsToMainActivity() {
        // A saved token makes the activity finish at once and start MainActivity.
        Prefs.setAuth(app, "tok", "a@b.pl")
        val a = start()
        assertTrue(a.isFinishing)
        assertEquals(MainActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }

    @Test
    fun formChecksFieldsAndOpensPrivacyPage() {
        val a = start()
        assertFalse(a.isFinishing)
        a.findViewById<View>(R.id.loginBtn).performClick()
        // Pressing login with empty fields shows this message.
        assertEquals("Podaj email i hasło", a.findViewById<TextView>(R.id.loginMsg).text.toString())
        a.findViewById<View>(R.id.politykaBtn).performClick()
        // The privacy page is privacy.html on the configured server.
        assertEquals(server.url("/privacy.html").toString(), shadowOf(a).nextStartedActivity.dataString)
    }

    @Test
    fun loginStoresTokenAndOpensMain() {
        server.enqueue(MockResponse().setBody("""{"token":"abc","email":"a@b.pl"}"""))
        val a = start()
        // The email is typed with surrounding spaces; the request body checked below carries it
        // trimmed.
        a.wpisz(" a@b.pl ", "tajne")
        a.findViewById<View>(R.id.loginBtn).performClick()
        // Waits past the in-progress text, here until the activity finishes.
        a.komunikat("Loguję…")
        assertEquals("abc", Prefs.token(app))
        assertEquals(MainActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        val req = server.takeRequest()
        assertEquals("/api/login.php", req.path)
        assertEquals("""{"email":"a@b.pl","password":"tajne"}""", req.body.readUtf8())
    }

    @Test
    fun serverErrorAndMissingConnectionAreShown() {
        // A 403 reply whose JSON error text is shown as is.
        server.enqueue(MockResponse().setResponseCode(403).setBody("""{"error":"Nieprawidłowy e-mail lub hasło"}"""))
        val a = start()
        a.wpisz("a@b.pl", "zle")
        a.findViewById<View>(R.id.registerBtn).performClick()
        assertEquals("Nieprawidłowy e-mail lub hasło", a.komunikat("Zakładam konto…"))
        // The login button is usable again after a failed request.
        assertTrue(a.findViewById<View>(R.id.loginBtn).isEnabled)
        assertEquals("/api/register.php", server.takeRequest().path)
        // With the server shut down, the next attempt cannot connect and must show the
        // no-connection message.
        server.shutdown()
        a.findViewById<View>(R.id.loginBtn).performClick()
        assertEquals("Brak połączenia z internetem. Sprawdź sieć i spróbuj ponownie.", a.komunikat("Loguję…"))
    }

    @Test
    fun forgotPasswordNeedsEmailThenShowsServerMessage() {
        server.enqueue(MockResponse().setBody("""{"message":"Wysłaliśmy link"}"""))
        val a = start()
        // With no email entered, the forgot button shows this prompt.
        a.findViewById<View>(R.id.forgotBtn).performClick()
        assertEquals("Podaj adres e-mail konta — wyślemy na niego link do zmiany hasła",
            a.findViewById<TextView>(R.id.loginMsg).text.toString())
        a.wpisz("a@b.pl", "")
        a.findViewById<View>(R.id.forgotBtn).performClick()
        // The message field from the server's reply is shown.
        assertEquals("Wysłaliśmy link", a.komunikat("Wysyłam link do zmiany hasła…"))
    }
}
