/*
 * Drives VulkanTextureViewRenderThread with a recording renderer and checks the order of its
 * callbacks: first a queued event, then surface creation, the size change, one requested frame and
 * destruction. The renderer keeps the created Surface so onSurfaceDestroyed can log whether it was
 * still valid, and the expected log requires a valid one. After onExit the thread must report no
 * native surface and end within a second.
 */
package org.maplibre.android.maps.renderer.textureview

import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.TextureView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Collections

@RunWith(RobolectricTestRunner::class)
class VulkanTextureViewRenderThreadTest {

    @Test
    fun eventSurfaceDrawDestroyExitInOrder() {
        val log = Collections.synchronizedList(ArrayList<String>())
        var held: Surface? = null
        val renderer = object : TextureViewMapRenderer() {
            override fun onSurfaceCreated(surface: Surface) { log += "created"; held = surface }
            override fun onSurfaceChanged(width: Int, height: Int) { log += "changed ${width}x$height" }
            override fun onDrawFrame() { log += "draw" }
            override fun onSurfaceDestroyed() { log += if (held!!.isValid) "destroyed" else "destroyed after release" }
        }
        val t = VulkanTextureViewRenderThread(TextureView(RuntimeEnvironment.getApplication()), renderer)
        t.start()
        // Polls every 5 ms until the log holds n entries or 5 s pass; a timeout shows up in the
        // final list assertion.
        fun czekaj(n: Int) { val k = System.currentTimeMillis() + 5000; while (log.size < n && System.currentTimeMillis() < k) Thread.sleep(5) }
        t.queueEvent { log += "event" }
        czekaj(1)
        val st = SurfaceTexture(0)
        t.onSurfaceTextureAvailable(st, 100, 200)
        czekaj(3)
        t.requestRender()
        czekaj(4)
        t.onSurfaceTextureDestroyed(st)
        t.onExit()
        assertEquals(listOf("event", "created", "changed 100x200", "draw", "destroyed"), log.toList())
        assertEquals(false, t.hasNativeSurface)
        t.join(1000)
        assertEquals(false, t.isAlive)
    }
}
