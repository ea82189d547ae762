package pl.peltanor.navi.ui

import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import pl.peltanor.navi.R

/** Wcięcia ekranu: odsuwa treść od pasków systemowych i wycięcia ekranu. */
object Wciecia {

    /** Dopełnia padding korzenia ekranu o wcięcia; bazowy padding trzymany w tagu widoku. */
    fun caly(view: View) {
        // Base padding is stored on the first call, so repeated calls add insets to the original
        // padding instead of piling up.
        val baza = view.getTag(R.id.tag_bazowe_marginesy) as? IntArray
            ?: intArrayOf(view.paddingLeft, view.paddingTop, view.paddingRight, view.paddingBottom)
                .also { view.setTag(R.id.tag_bazowe_marginesy, it) }
        ViewCompat.setOnApplyWindowInsetsListener(view) { v, insety ->
            val w = insety.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout())
            v.setPadding(baza[0] + w.left, baza[1] + w.top, baza[2] + w.right, baza[3] + w.bottom)
            // Insets are returned unconsumed, so children still receive them.
            insety
        }
        // Forces a dispatch so the listener runs even if insets were already applied.
        ViewCompat.requestApplyInsets(view)
    }
}
