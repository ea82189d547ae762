package pl.peltanor.navi

import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

/**
 * Loop lengths offered in km. The list position picks the length.
 */
private val DLUGOSCI_PETLI = intArrayOf(30, 60, 100, 150)

/** loopHomeBtn: wybór długości pętli, potem warianty A/B/C. */
internal fun MainActivity.wireLoops() {
    b.loopHomeBtn.setOnClickListener {
        AlertDialog.Builder(this).setTitle("Długość pętli")
            .setItems(DLUGOSCI_PETLI.map { "$it km" }.toTypedArray()) { _, i -> startLoopVariants(DLUGOSCI_PETLI[i]) }
            .show()
    }
}

/**
 * Nowe pokolenie pętli wokół startu (albo doklejonych do startu i punktów pośrednich);
 * starsze liczenie kończy się, gdy zobaczy nowszy numer pokolenia.
 */
internal fun MainActivity.startLoopVariants(km: Int) {
    val start = startPoint ?: gps()
    if (start == null) { b.result.text = "Brak pozycji startowej"; return }
    // pętla wraca do startu: dawny cel nie jest już celem (publikacja, powrót trasy, przeliczanie)
    destPoint = null; destName = null
    // With waypoints, the loop starts from the last one after driving start→waypoints. Without
    // them, it starts from the start.
    val prefix = if (waypoints.isEmpty()) emptyList() else listOf(start) + waypoints
    val anchor = prefix.lastOrNull() ?: start
    val gen = ++variantGen
    // Old chips and ghost lines disappear before the new loops arrive.
    variants.fill(null); selected = 0
    refreshChips(); refreshGhosts()
    routing = true; setRouting(true)
    b.panel.visibility = View.VISIBLE
    b.result.text = "Liczę pętle…"
    // Pętla ma 7 punktów, więc obrót o 2π/7 daje tę samą pętlę: kąty w obrębie jednego takiego
    // obrotu, a każde pokolenie przesunięte o pół kroku.
    val krok = 2 * Math.PI / 7 / 6
    // krok = 2π/42 ≈ 0.15 rad. Generation 1 gives offsets of 0.5…5.5 steps, and generation 2 gives
    // 0…5.
    val candidates = List(6) { (it + gen * 0.5) % 6 * krok }
    val bias = b.bias.progress
    lifecycleScope.launch {
        val hint = launch { startLoopVariantsHint(gen, b.result) }
        val ticker = launch { startVariantsTicker(gen, 0.0, b.result) }
        try {
            // The results fill slots 0, 1 and 2.
            startLoopVariantsBody(candidates, gen, listOf(0, 1, 2), prefix, anchor, bias, b.result, km)
        } finally { hint.cancel(); ticker.cancel() }
    }
}
