package pl.peltanor.navi.ui

import android.content.Context
import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import java.util.Locale

/** Opis parametrów ekranu do diagnostyki. */
object Ekran {

    /** Jeden ciąg z cechami wyświetlacza i konfiguracji. */
    fun opis(ctx: Context): String {
        // Locale.ROOT keeps the decimal point a dot regardless of device language.
        val konfig = ctx.resources.configuration
        val metryki = ctx.resources.displayMetrics
        return String.format(Locale.ROOT,
            "Ekran: %dx%d dp (%dx%d px, gestosc %.2f), czcionka %.2f, krotszy bok %d dp",
            konfig.screenWidthDp, konfig.screenHeightDp,
            metryki.widthPixels, metryki.heightPixels, metryki.density,
            konfig.fontScale, konfig.smallestScreenWidthDp)
    }

    /** Wcięcia pasków systemowych i wycięcia ekranu w dp; null, gdy widok nie ma jeszcze wcięć. */
    fun wciecia(widok: View): String? {
        // Null until the view is attached and has received insets.
        val insety = ViewCompat.getRootWindowInsets(widok) ?: return null
        // System bars and display cutout are combined so the values cover both.
        val typy = WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout()
        val obrys = insety.getInsets(typy)
        val gestosc = widok.resources.displayMetrics.density
        return "Wciecia: ${obrys.left.dp(gestosc)}/${obrys.top.dp(gestosc)}/" +
            "${obrys.right.dp(gestosc)}/${obrys.bottom.dp(gestosc)} dp (lewo/gora/prawo/dol)"
    }

    /**
     * Rounds to nearest, e.g. 63 px at density 2.625 gives 24 dp.
     */
    private fun Int.dp(gestosc: Float): Int = Math.round(this / gestosc)
}
