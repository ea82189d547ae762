/*
 * Runs applyView whenever a location camera transition ends, whether it finishes or is canceled,
 * so the follow-up view change always happens; cameraMode is ignored.
 */
package pl.peltanor.navi

import org.maplibre.android.location.OnLocationCameraTransitionListener

/**
 * OnLocationCameraTransitionListener: po zakończeniu albo anulowaniu przejścia
 * kamery wywołuje [applyView].
 */
internal class ApplyTravelCameraListener(
  private val applyView: () -> Unit,
) : OnLocationCameraTransitionListener {
  override fun onLocationCameraTransitionFinished(cameraMode: Int) {
    applyView()
  }

  override fun onLocationCameraTransitionCanceled(cameraMode: Int) {
    applyView()
  }
}
