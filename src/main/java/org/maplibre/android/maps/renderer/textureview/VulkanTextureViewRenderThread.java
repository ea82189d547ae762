package org.maplibre.android.maps.renderer.textureview;

import android.view.Surface;
import android.view.TextureView;

/**
 * A render thread for {@link TextureViewMapRenderer}.
 */
public class VulkanTextureViewRenderThread extends TextureViewRenderThread {
  private Surface surface;

  public VulkanTextureViewRenderThread(TextureView textureView, TextureViewMapRenderer mapRenderer) {
    super(textureView, mapRenderer);
  }

  @Override
  void cleanup() {
    if (surface != null) {
      // Tell the renderer the surface is gone while the Surface still exists, and only if one is
      // still held.
      mapRenderer.onSurfaceDestroyed();
      surface.release();
      surface = null;
    }
    // This is cleared even when no Surface was held, so the flag is false after every exit.
    hasNativeSurface = false;
  }

  /**
   * Main processing loop for the render thread.
   * <p>
   * This runs on a dedicated thread and is responsible for:
   * <ul>
   *   <li>Processing queued events</li>
   *   <li>Handling surface lifecycle (create/destroy/resize)</li>
   *   <li>Drawing a frame when a render has been requested</li>
   * </ul>
   * <p>
   * The loop uses {@link Object#wait()} for efficient blocking when idle,
   * waking only when there is work to do (events, render request, or exit signal).
   * This allows the system to swap out this thread and eliminates busy-polling.
   */
  @Override
  public void run() {
    // State for the current iteration - reset each loop
    boolean surfaceCreated;
    boolean surfaceDestroyed;
    boolean surfaceSizeChanged;
    int surfaceWidth;
    int surfaceHeight;
    Runnable event;

    try {
      while (true) {
        surfaceCreated = false;
        surfaceDestroyed = false;
        surfaceSizeChanged = false;
        surfaceWidth = -1;
        surfaceHeight = -1;
        event = null;

        // === PHASE 1: Acquire work to do (synchronized) ===
        // We hold the lock just long enough to grab work, then release immediately
        // so the main thread is never blocked waiting for us.
        synchronized (lock) {
          // Exit check - allows clean shutdown of the render thread
          if (shouldExit) {
            return;
          }

          // Priority 1: Process one queued event (highest priority)
          if (!eventQueue.isEmpty()) {
            // Only one event is taken per pass. The queue must be empty before a destroy or a draw
            // is handled.
            event = eventQueue.remove(0);
          }
          // Priority 2: Handle surface destruction (the Surface is released after the renderer is told)
          else if (destroySurface) {
            // This is set even when no Surface existed, so onSurfaceDestroyed still runs.
            surfaceDestroyed = true;
            destroySurface = false;
          }
          // Priority 3: Render frame (if conditions are met)
          else if (surfaceTexture != null && !paused && requestRender) {
            // Capture the size while holding the lock
            surfaceWidth = width;
            // Width and height are read together under the lock, so the pass after it never sees a
            // half-updated size.
            surfaceHeight = height;

            if (this.surface == null) {
              this.surface = new Surface(surfaceTexture);
              hasNativeSurface = true;
              surfaceCreated = true;
            }
            // The flag is cleared even when the Surface was just created. The created branch
            // already reports the size.
            if (sizeChanged) {
              sizeChanged = false;
              surfaceSizeChanged = true;
            }
            // A create or resize pass uses up the request without calling onDrawFrame.
            requestRender = false;
          }
          // Nothing to do - wait until the lock is notified
          // (new event, render request or exit signal)
          else {
            lock.wait();
            // Go back and check everything again after waking, since the wake may not mean there
            // is work.
            continue;
          }
        }

        // === PHASE 2: Process acquired work (unsynchronized) ===
        // These operations may take time (rendering calls, etc.) but don't need the lock
        if (event != null) {
          event.run();
          continue;
        }

        if (surfaceCreated) {
          mapRenderer.onSurfaceCreated(this.surface);
          mapRenderer.onSurfaceChanged(surfaceWidth, surfaceHeight);
        }

        else if (surfaceDestroyed) {
          mapRenderer.onSurfaceDestroyed();
          synchronized (lock) {
            if (surface != null) {
              surface.release();
              surface = null;
            }
            hasNativeSurface = false;
            // Wake threads waiting on the lock only after the renderer has dropped the surface.
            lock.notifyAll();
          }
        }

        else if (surfaceSizeChanged) {
          mapRenderer.onSurfaceChanged(surfaceWidth, surfaceHeight);
        }

        else {
          if (surface == null) {
            continue;
          }

          mapRenderer.onDrawFrame();
        }
      }
    } catch (InterruptedException e) {
      // Interrupted: stop the loop and clean up below
    } finally {
      // === CLEANUP (synchronized) ===
      // Finally block runs on normal exit, exception, or interrupt
      synchronized (lock) {
        cleanup();
        exited = true;
        // Wake threads waiting for this thread to finish.
        lock.notifyAll();
      }
    }
  }
}
