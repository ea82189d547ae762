package pl.peltanor.navi

import org.maplibre.android.gestures.MoveGestureDetector
import org.maplibre.android.maps.MapLibreMap

/** Wywołuje onGesture na początku i na końcu przesuwania mapy. */
class WireCamMoveListener(private val onGesture: () -> Unit) : MapLibreMap.OnMoveListener {
    override fun onMoveBegin(d: MoveGestureDetector) = onGesture()
    /**
     * Per-step move events do nothing; onGesture runs only at gesture begin and end.
     */
    override fun onMove(d: MoveGestureDetector) {}
    override fun onMoveEnd(d: MoveGestureDetector) = onGesture()
}
