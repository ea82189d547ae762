/*
 * Plays back the selected route variant as a moving preview by advancing a distance along its
 * cumulative-length array on a 100 ms coroutine tick. Each tick draws the driven part as the
 * "preview" line and moves the camera to the first vertex at or past that distance. The file-level
 * job and speed factor are shared by the buttons: one tap starts or cancels the job, and the
 * others double or halve the speed.
 */
package pl.peltanor.navi

import android.view.View
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import pl.peltanor.navi.nav.SladPrzejechany

/** Trwający podgląd przejazdu i jego tempo (×1…×16). */
private var podglad: Job? = null
private var tempo = 1

/** „Podgląd”: przejazd po trasie (ślad przejechany + kamera); drugie stuknięcie zatrzymuje. */
internal fun MainActivity.wirePodglad() {
    // The state lives at file level and outlives any one activity, so wiring resets it; otherwise
    // a stale job reference could make the first tap cancel instead of start.
    podglad = null; tempo = 1
    // While a preview is running, the same button is the Stop control; cancelling lets the finally
    // block restore the UI.
    b.previewBtn.setOnClickListener { if (podglad?.isActive == true) podglad?.cancel() else startPodglad() }
    // Doubling from 1 only reaches 2, 4, 8 and 16, so the cap stops exactly at 16.
    b.previewFaster.setOnClickListener { if (tempo < 16) tempo *= 2; b.previewSpeedLabel.text = "×$tempo" }
    b.previewSlower.setOnClickListener { if (tempo > 1) tempo /= 2; b.previewSpeedLabel.text = "×$tempo" }
}

private fun MainActivity.startPodglad() {
    // Fewer than two points gives nothing to drive along, so the preview does not start.
    val line = variants[selected]?.line?.takeIf { it.size >= 2 } ?: return
    val cum = SladPrzejechany.cum(line)
    b.previewControls.visibility = View.VISIBLE
    b.previewSpeedLabel.text = "×$tempo"
    b.previewBtn.text = "Stop"
    podglad = lifecycleScope.launch {
        try {
            // ×1 przejeżdża całą trasę w minutę
            var s = 0.0
            while (s < cum.last()) {
                // Each tick adds 1/600 of the total, scaled by tempo; for a 30 km route at ×4 that
                // is 200 m per tick.
                s += cum.last() / 600 * tempo
                ustawLinie("preview", startPreviewGeoJson(s) ?: PUSTA_KOLEKCJA)
                // On the last step s can pass the final cumulative value, so indexOfFirst returns
                // -1 and the last vertex is used; points are [lon, lat], hence the swapped LatLng.
                val p = line[cum.indexOfFirst { it >= s }.takeIf { it >= 0 } ?: line.lastIndex]
                map?.moveCamera(CameraUpdateFactory.newLatLng(LatLng(p[1], p[0])))
                delay(100)
            }
        } finally {
            // This runs on cancellation as well as on a normal finish, so the controls, the button
            // label and the preview line are always reset.
            b.previewControls.visibility = View.GONE
            b.previewBtn.text = "Podgląd"
            ustawLinie("preview", PUSTA_KOLEKCJA)
        }
    }
}
