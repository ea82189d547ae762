// Stand-in for MapLibre Native Android's OnLocationCameraTransitionListener, written from the app's calls.
package org.maplibre.android.location;

public interface OnLocationCameraTransitionListener {
  void onLocationCameraTransitionFinished(int cameraMode);
  void onLocationCameraTransitionCanceled(int cameraMode);
}
