/*
 * Puts the window's screen brightness back to the saved value when its Compose effect is disposed.
 */
package com.brariren.player

import android.app.Activity
import androidx.compose.runtime.DisposableEffectResult

internal class BrightnessRestoreDisposable(
    private val activity: Activity?,
    private val originalScreenBrightness: Float
) : DisposableEffectResult {
    override fun dispose() {
        // A null activity or window skips the restore; assigning the attributes back is what
        // applies the change to the window.
        activity?.window?.let { window ->
            val restoredLp = window.attributes
            restoredLp.screenBrightness = originalScreenBrightness
            window.attributes = restoredLp
        }
    }
}
