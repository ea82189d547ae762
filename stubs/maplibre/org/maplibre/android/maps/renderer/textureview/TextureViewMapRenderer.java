// Stand-in for MapLibre Native Android's TextureViewMapRenderer, written from the app's calls.
package org.maplibre.android.maps.renderer.textureview;

import android.view.Surface;

/** The render thread's callbacks; they draw nothing (subclass to watch them). */
public class TextureViewMapRenderer {
  public void onSurfaceCreated(Surface surface) {}
  public void onSurfaceChanged(int width, int height) {}
  public void onDrawFrame() {}
  public void onSurfaceDestroyed() {}
}
