/*
 * Adapts MapLibre's scale listener interface to a single no-argument callback.
 */
package pl.peltanor.navi

import org.maplibre.android.gestures.StandardScaleGestureDetector
import org.maplibre.android.maps.MapLibreMap

/** Wywołuje onGesture na początku i na końcu skalowania mapy. */
class WireCamScaleListener(private val onGesture: () -> Unit) : MapLibreMap.OnScaleListener {
    override fun onScaleBegin(d: StandardScaleGestureDetector) = onGesture()
    /**
     * Intermediate scale steps are ignored, so onGesture fires twice per pinch, not per frame.
     */
    override fun onScale(d: StandardScaleGestureDetector) {}
    override fun onScaleEnd(d: StandardScaleGestureDetector) = onGesture()
}
