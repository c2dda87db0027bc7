/*
 * Binds a Media3 player to one SurfaceTexture that outlives the TextureViews showing it. The first
 * texture offered is wrapped in the player's Surface. Later views get that retained texture
 * attached in place of their own. release detaches the Surface from the player and frees the
 * Surface and texture once.
 */
package com.brariren.player

import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.TextureView
import androidx.media3.common.Player

/** Keeps one video surface for the player while its TextureView is replaced. */
@Suppress("DEPRECATION")
internal class RetainedLiveVideoOutput(private val player: Player) {
    private var surface: Surface? = null
    private var texture: SurfaceTexture? = null
    private var released = false

    fun listener(view: TextureView): TextureView.SurfaceTextureListener =
        object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(candidate: SurfaceTexture, width: Int, height: Int) {
                // After release, offered textures are ignored, so the player never gets a surface
                // again.
                if (released) return
                val retained = texture
                if (retained == null) {
                    texture = candidate
                    val outputSurface = Surface(candidate)
                    player.setVideoSurface(outputSurface)
                    surface = outputSurface
                } else if (retained !== candidate) {
                    // Reattach the retained texture to the new view.
                    view.setSurfaceTexture(retained)
                }
            }

            override fun onSurfaceTextureSizeChanged(candidate: SurfaceTexture, width: Int, height: Int) = Unit

            // Returning true lets the view free the texture. That happens for foreign textures or
            // after release, while the retained texture is kept alive for the next view.
            override fun onSurfaceTextureDestroyed(candidate: SurfaceTexture): Boolean =
                released || candidate !== texture

            override fun onSurfaceTextureUpdated(candidate: SurfaceTexture) = Unit
        }

    fun release() {
        if (released) return
        released = true
        surface?.let { outputSurface ->
            player.clearVideoSurface(outputSurface)
            outputSurface.release()
        }
        surface = null
        texture?.release()
        texture = null
    }
}
