package pl.peltanor.navi

import org.maplibre.android.gestures.RotateGestureDetector
import org.maplibre.android.maps.MapLibreMap

/** Wywołuje onGesture na początku i na końcu obracania mapy. */
class WireCamRotateListener(private val onGesture: () -> Unit) : MapLibreMap.OnRotateListener {
    override fun onRotateBegin(d: RotateGestureDetector) = onGesture()
    /**
     * Rotation steps do nothing; only the start and end of rotation reach onGesture.
     */
    override fun onRotate(d: RotateGestureDetector) {}
    override fun onRotateEnd(d: RotateGestureDetector) = onGesture()
}
