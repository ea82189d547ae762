package pl.peltanor.navi

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.preference.PreferenceManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.io.File

/**
 * Start aplikacji pod Robolectric (stubs/start): ustawia server_url na lokalny serwer, uruchamia
 * LoginActivity, opcjonalnie loguje (-Dnavi.email/-Dnavi.password), zapisuje PNG każdego
 * pokazanego ekranu w target/start/ i wypisuje widoczne teksty.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class AppStart {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // Applied only with -Dnavi.server; otherwise the stored server setting is used.
        System.getProperty("navi.server")?.let {
            // usługi BDL (zakazy wstępu) też na tej maszynie: serwer ich nie ma, więc sprawdzenie nic nie zgłosi
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString(Prefs.KEY_SERVER, it)
                .putString(Prefs.KEY_BDL_LESNICTWA, it + "bdl").putString(Prefs.KEY_BDL_ZAKAZY, it + "bdl").apply()
        }
        var activity: Activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val email = System.getProperty("navi.email")
        // Login is skipped when LoginActivity already finished, e.g. on a stored token.
        if (email != null && !activity.isFinishing) {
            pokaz(activity)
            activity.findViewById<TextView>(R.id.email).text = email
            activity.findViewById<TextView>(R.id.password).text = System.getProperty("navi.password", "")
            activity.findViewById<View>(R.id.loginBtn).performClick()
            // Waits up to 8 s for the login to finish the activity.
            czekaj { activity.isFinishing }
        }
        // Follows the chain of started activities until one stays open (captured) or none was
        // started.
        while (true) {
            if (!activity.isFinishing) { pokaz(activity); return }
            val next = shadowOf(activity).nextStartedActivity ?: return
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(next.component!!.className) as Class<Activity>
            activity = Robolectric.buildActivity(cls, next).setup().get()
            // The condition is never met, so this always waits the full 8 s for background
            // loading.
            czekaj { false }
        }
    }

    /** Daje wątkom tła (sieć, IO) chwilę i przetwarza główną pętlę, aż warunek albo limit czasu. */
    private fun czekaj(warunek: () -> Boolean) {
        val koniec = System.currentTimeMillis() + 8000
        while (!warunek() && System.currentTimeMillis() < koniec) {
            ShadowLooper.idleMainLooper(); Thread.sleep(100)
        }
        ShadowLooper.idleMainLooper()
    }

    private fun pokaz(a: Activity) {
        zapisz(a.window.decorView, a.javaClass.simpleName)
        // An open dialog is saved as a separate file with the "-okno" suffix.
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { zapisz(it.window!!.decorView, a.javaClass.simpleName + "-okno") }
    }

    private fun zapisz(root: View, nazwa: String) {
        // A root that was never laid out is given 1080×1920 px so it can be drawn.
        if (root.width == 0) { root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY)); root.layout(0, 0, 1080, 1920) }
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        val f = File("target/start/$nazwa.png").apply { parentFile.mkdirs() }
        f.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== $nazwa (${f.path})")
        teksty(root)
    }

    private fun teksty(v: View) {
        if (!v.isShown) return
        // Hidden views and subtrees are skipped, and password fields are never printed.
        if (v is TextView && v.text.isNotBlank() && v.transformationMethod !is PasswordTransformationMethod) println("  " + v.text.toString().replace('\n', ' '))
        if (v is ViewGroup) for (i in 0 until v.childCount) teksty(v.getChildAt(i))
    }
}
