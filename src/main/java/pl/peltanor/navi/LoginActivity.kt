/*
 * Login screen that skips straight to the main screen when a token is already stored, and
 * otherwise shows an email and password form. Both buttons share one submit routine that calls the
 * API in a coroutine, stores the returned token and email, and moves on to the main screen. The
 * screen also opens the server's privacy page in a browser and can request a password-reset link.
 * The intent can pre-fill the message and the email field.
 */
package pl.peltanor.navi

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import pl.peltanor.navi.ui.Wciecia

class LoginActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Returning here skips inflating the layout, because goMain has already started the main
        // screen and finished this one.
        if (Prefs.token(this) != null) { goMain(); return }
        setContentView(R.layout.activity_login)
        Wciecia.caly(findViewById(R.id.loginRoot))

        val email = findViewById<EditText>(R.id.email)
        val password = findViewById<EditText>(R.id.password)
        val loginMsg = findViewById<TextView>(R.id.loginMsg)
        val loginBtn = findViewById<Button>(R.id.loginBtn)
        val registerBtn = findViewById<Button>(R.id.registerBtn)

        // komunikat przekazany w intencie
        intent.getStringExtra("msg")?.let { loginMsg.text = it }
        // podpowiedziany adres e-mail
        intent.getStringExtra("email")?.let { email.setText(it) }

        // Shared by login and registration. Both buttons stay disabled while the request runs,
        // which stops a double submit, and they are re-enabled only on failure, since success
        // leaves the screen.
        fun submit(register: Boolean) {
            val e = email.text.toString().trim()
            val p = password.text.toString()
            if (e.isEmpty() || p.isEmpty()) { loginMsg.text = "Podaj email i hasło"; return }
            loginBtn.isEnabled = false; registerBtn.isEnabled = false
            loginMsg.text = if (register) "Zakładam konto…" else "Loguję…"
            lifecycleScope.launch {
                val result = if (register) ApiClient.register(this@LoginActivity, e, p)
                             else ApiClient.login(this@LoginActivity, e, p)
                // A non-null token is the only sign of success. The email from the result is
                // stored along with it.
                val tok = result.token
                if (tok != null) {
                    Prefs.setAuth(this@LoginActivity, tok, result.email)
                    goMain()
                } else {
                    loginMsg.text = result.error ?: "Błąd logowania"
                    loginBtn.isEnabled = true; registerBtn.isEnabled = true
                }
            }
        }

        loginBtn.setOnClickListener { submit(false) }
        registerBtn.setOnClickListener { submit(true) }

        val politykaBtn = findViewById<TextView>(R.id.politykaBtn)
        val s = android.text.SpannableString(politykaBtn.text)
        // The underline runs from the first match to the end of the text. If there is no match,
        // the plain text is simply set back.
        val i = politykaBtn.text.indexOf("Politykę")
        if (i >= 0) s.setSpan(android.text.style.UnderlineSpan(), i, s.length,
            android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        politykaBtn.text = s
        politykaBtn.setOnClickListener {
            // The page name is added with no separator, so the stored server URL must end in a
            // slash.
            val url = Prefs.serverUrl(this) + "privacy.html"
            try {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            } catch (_: Exception) {
                loginMsg.text = "Nie znaleziono przeglądarki. Adres: $url"
            }
        }

        // zapomniałem hasła — prośba o wysłanie linku do zmiany hasła
        val forgotBtn = findViewById<TextView>(R.id.forgotBtn)
        forgotBtn.setOnClickListener {
            val e = email.text.toString().trim()
            if (e.isEmpty()) {
                loginMsg.text = "Podaj adres e-mail konta — wyślemy na niego link do zmiany hasła"
                email.requestFocus()
                return@setOnClickListener
            }
            forgotBtn.isEnabled = false
            loginMsg.text = "Wysyłam link do zmiany hasła…"
            lifecycleScope.launch {
                // A null result is shown as a connection problem. Only this button is disabled
                // while the request runs.
                val msg = ApiClient.requestPasswordReset(this@LoginActivity, e)
                loginMsg.text = msg
                    ?: "Brak połączenia z internetem. Sprawdź sieć i spróbuj ponownie."
                forgotBtn.isEnabled = true
            }
        }
    }

    fun goMain() {
        startActivity(Intent(this, MainActivity::class.java))
        // Finishing removes the login screen from the back stack, so Back does not return to it.
        finish()
    }
}
