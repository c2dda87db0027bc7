/*
 * Cancels a coroutine scope when a Compose effect is disposed, which stops every coroutine
 * launched in it.
 */
package com.brariren.player

import androidx.compose.runtime.DisposableEffectResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel

private class ScopeCancelDisposable(
    private val scope: CoroutineScope
) : DisposableEffectResult {
    override fun dispose() {
        scope.cancel()
    }
}
