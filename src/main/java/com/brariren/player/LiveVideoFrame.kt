/*
 * Renders the player's video in a modifier resized by the chosen content scale and the presented
 * video size. Touch devices and releases before Android N draw through a TextureView wired to a
 * RetainedLiveVideoOutput, which is remembered per player and released on dispose. Other devices
 * use a media3 SurfaceView. A full-size black box is drawn on top while the presentation state
 * sets coverSurface.
 */
package com.brariren.player

import android.os.Build
import android.view.TextureView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.Player
import androidx.media3.ui.compose.PlayerSurface
import androidx.media3.ui.compose.SURFACE_TYPE_SURFACE_VIEW
import androidx.media3.ui.compose.modifiers.resizeWithContentScale
import androidx.media3.ui.compose.state.PresentationState

@Composable
fun LiveVideoFrame(
    player: Player,
    presentation: PresentationState,
    modifier: Modifier,
    contentScale: ContentScale,
    touchDevice: Boolean
) {
    val videoModifier = modifier.resizeWithContentScale(contentScale, presentation.videoSizeDp)
    if (touchDevice || Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
        // Keyed on player, so switching players creates a new output (and a new TextureView for
        // it) and releases the old one through the effect below.
        val output = remember(player) { RetainedLiveVideoOutput(player) }
        DisposableEffect(output) {
            onDispose { output.release() }
        }
        key(output) { AndroidView(
            factory = { context ->
                TextureView(context).apply {
                    // Every TextureView the factory builds takes a listener from the same output.
                    surfaceTextureListener = output.listener(this)
                }
            },
            modifier = videoModifier,
            // A non-null onReset lets the view be reused
            onReset = {},
            update = {}
        ) }
    } else {
        PlayerSurface(player, videoModifier, SURFACE_TYPE_SURFACE_VIEW)
    }
    if (presentation.coverSurface) {
        Box(Modifier.fillMaxSize().background(Color.Black))
    }
}
