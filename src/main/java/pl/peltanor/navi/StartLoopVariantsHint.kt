/*
 * Waits 2.5 s, then shows a loops-still-computing note only if the same routing run continues.
 */
package pl.peltanor.navi

import android.widget.TextView
import kotlinx.coroutines.delay

suspend fun MainActivity.startLoopVariantsHint(gen: Int, result: TextView) {
    delay(2500)
    if (gen != variantGen || !routing) return
    result.text = "Jeszcze liczę pętle…"
}
