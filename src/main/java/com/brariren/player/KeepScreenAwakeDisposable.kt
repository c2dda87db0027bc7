/*
 * On disposal, clears the keep-screen-on window flag, but only when the effect was created with
 * keepScreenAwake true; a null window does nothing.
 */
package com.brariren.player

import android.view.Window
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult

internal class KeepScreenAwakeDisposable(
    private val keepScreenAwake: Boolean,
    private val window: Window?
) : DisposableEffectResult {
    override fun dispose() {
        if (keepScreenAwake) {
            window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }
}
