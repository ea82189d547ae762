// Stand-in for MapLibre Native Android's TextureViewRenderThread, written from the app's calls.
package org.maplibre.android.maps.renderer.textureview;

import android.graphics.SurfaceTexture;
import android.view.TextureView;
import java.util.ArrayList;

/**
 * State shared between the UI thread and the render loop (a subclass's run()), guarded by lock:
 * the TextureView callbacks and the request/queue calls set it and notify the lock.
 */
public abstract class TextureViewRenderThread extends Thread implements TextureView.SurfaceTextureListener {
  protected final TextureViewMapRenderer mapRenderer;
  protected final Object lock = new Object();
  protected final ArrayList<Runnable> eventQueue = new ArrayList<>();
  protected SurfaceTexture surfaceTexture;
  protected int width;
  protected int height;
  protected boolean requestRender;
  protected boolean sizeChanged;
  protected boolean paused;
  protected boolean destroySurface;
  protected boolean hasNativeSurface;
  protected boolean shouldExit;
  protected boolean exited;

  public TextureViewRenderThread(TextureView textureView, TextureViewMapRenderer mapRenderer) {
    this.mapRenderer = mapRenderer;
    textureView.setSurfaceTextureListener(this);
  }

  /** Releases what the render loop holds; called under the lock when the loop ends. */
  abstract void cleanup();

  public void requestRender() {
    synchronized (lock) {
      requestRender = true;
      lock.notifyAll();
    }
  }

  public void queueEvent(Runnable event) {
    synchronized (lock) {
      eventQueue.add(event);
      lock.notifyAll();
    }
  }

  public void onPause() {
    synchronized (lock) {
      paused = true;
      lock.notifyAll();
    }
  }

  public void onResume() {
    synchronized (lock) {
      paused = false;
      lock.notifyAll();
    }
  }

  /** Asks the loop to end and waits until it has cleaned up. */
  public void onExit() {
    synchronized (lock) {
      shouldExit = true;
      lock.notifyAll();
      while (!exited) {
        try {
          lock.wait();
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
          return;
        }
      }
    }
  }

  @Override
  public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
    synchronized (lock) {
      surfaceTexture = surface;
      this.width = width;
      this.height = height;
      requestRender = true;
      lock.notifyAll();
    }
  }

  @Override
  public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    synchronized (lock) {
      this.width = width;
      this.height = height;
      sizeChanged = true;
      requestRender = true;
      lock.notifyAll();
    }
  }

  /** Waits until the renderer has dropped its surface (or the loop has ended) before the texture goes. */
  @Override
  public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
    synchronized (lock) {
      surfaceTexture = null;
      destroySurface = true;
      requestRender = false;
      lock.notifyAll();
      while (hasNativeSurface && !exited) {
        try {
          lock.wait();
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
          break;
        }
      }
    }
    return true;
  }

  @Override
  public void onSurfaceTextureUpdated(SurfaceTexture surface) {}
}
