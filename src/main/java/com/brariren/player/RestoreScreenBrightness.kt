/*
 * When the effect is disposed, sets the activity window's screen brightness back to the saved
 * value, and skips this if the activity or window is null.
 */
package com.brariren.player

import android.app.Activity
import androidx.compose.runtime.DisposableEffectResult

private class RestoreScreenBrightness(
    private val playerActivity: Activity?,
    private val originalScreenBrightness: Float,
) : DisposableEffectResult {
    override fun dispose() {
        playerActivity?.window?.let { window ->
            window.attributes = window.attributes.apply {
                screenBrightness = originalScreenBrightness
            }
        }
    }
}
