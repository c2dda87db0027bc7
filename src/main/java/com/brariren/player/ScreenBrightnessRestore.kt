/*
 * When the effect is disposed, restores the activity window's screen brightness to the value
 * passed in.
 */
package com.brariren.player

import android.app.Activity
import androidx.compose.runtime.DisposableEffectResult

class ScreenBrightnessRestore(
    private val playerActivity: Activity?,
    private val originalScreenBrightness: Float
) : DisposableEffectResult {
    override fun dispose() {
        val window = playerActivity?.window ?: return
        // Assigning the attributes back to the window makes it apply the change.
        window.attributes = window.attributes.apply {
            screenBrightness = originalScreenBrightness
        }
    }
}
