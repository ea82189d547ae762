package pl.peltanor.navi

import android.widget.TextView
import androidx.core.content.ContextCompat
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.withLock
import pl.peltanor.navi.domain.GeoPoint
import pl.peltanor.navi.routing.LoopQuality

/** Generuje warianty petli startowych i podstawia je kolejno, gdy gotowe. */
internal suspend fun MainActivity.startLoopVariantsBody(candidates: List<Double>, gen: Int, slotOrder: List<Int>, prefix: List<GeoPoint>, anchor: GeoPoint, biasPct: Int, result: TextView, km: Int) {
        val lines = ArrayList<List<DoubleArray>>()
        var shown = false
        var letter = 'A'.code
        var idx = 0
        var best: MainActivity.Variant? = null
        var bestSpur = Double.MAX_VALUE

        // Wstawia wariant do slotu; pierwszy pokazany zostaje wybrany i konczy stan wyznaczania.
        fun show(slot: Int, v: MainActivity.Variant) {
            variants[slot] = v
            if (!shown) {
                shown = true
                result.text = ""
                applySelected(slot); fitToRoute(v.line)
                if (voiceOn) speak("Pętla gotowa, %.0f kilometrów".format(v.result.distanceM / 1000.0))
                routing = false; setRouting(false)
            } else { refreshGhosts(); refreshChips() }
        }

        try {
            for (angle in candidates) {
                // A newer generation replaces this run, so return at once and leave the newer
                // run's state alone.
                if (gen != variantGen) return
                if (idx >= slotOrder.size) break
                // Blad wyznaczania pojedynczego wariantu pomija tylko ten wariant.
                val r = try {
                    routingMutex.withLock {
                        // Check again inside the lock, because the generation can change while
                        // waiting for it.
                        if (gen != variantGen) return
                        if (prefix.isEmpty())
                            engine.roundTrip(anchor, startLoopVariantsProfile(biasPct), km * 1000, 7, angle)
                        else
                            engine.loopFrom(prefix, anchor, startLoopVariantsProfile(biasPct), km * 1000, 7, angle)
                    }
                } catch (e: Exception) {
                    continue
                }
                val line = parseLine(r.geoJson)
                val pfx = prefixLengthM(prefix, anchor)
                val q = LoopQuality.spurs(line, pfx)
                // Pamietaj petle o najkrotszym nawrocie.
                if (q.longestM < bestSpur) {
                    bestSpur = q.longestM
                    // Keep the loop with the shortest backtrack even if the filters below reject
                    // it, as a fallback.
                    best = MainActivity.Variant(biasPct, r, line, "Pętla A")
                }
                // Odrzuca petle z nawrotem dluzszym niz 400 m lub z nawrotami lacznie ponad 800 m.
                if (q.longestM > 400 || q.totalM > 800) continue
                // Pomija wariant zbyt podobny do juz pokazanych.
                if (lines.any { tooSimilarLoop(it, line) }) continue
                lines.add(line)
                val v = MainActivity.Variant(biasPct, r, line, "Pętla ${letter.toChar()}")
                // Letters and slots advance only for accepted variants, so the third accepted one
                // is "Pętla C". The loop stops once every slot in slotOrder is filled.
                letter++; idx++
                show(slotOrder[idx - 1], v)
                delay(150) // krotka pauza miedzy wariantami
            }
            if (!shown && gen == variantGen) {
                // Zamiast puszczac nawrot (U-turn) - pokaz najlepsza petle z zastrzezeniem.
                if (best != null) {
                    show(1, best)
                    // Ostateczna obrona: dopisz ostrzezenie, gdy wybrana petla ma dlugi nawrot.
                    if (bestSpur >= 400)
                        findViewById<TextView>(R.id.result).append(
                            "\n⚠ W okolicy nie ma czystej pętli — ta zawiera nawrót ok. ${kmText(bestSpur)}")
                } else {
                    result.setTextColor(ContextCompat.getColor(this, R.color.advtrip_red))
                    result.text = "Nie udało się wygenerować pętli — spróbuj inną długość"
                }
            }
        } catch (e: Exception) {
            if (gen == variantGen) {
                result.setTextColor(ContextCompat.getColor(this, R.color.advtrip_red))
                result.text = "Nie udało się wygenerować pętli — spróbuj ponownie"
            }
        } finally {
            // Clear the routing state and the pending travel only for the current generation, so a
            // newer run keeps its own.
            if (gen == variantGen) { routing = false; setRouting(false); pendingTravelAfterRoute = false }
        }
}
