/*
 * A disposal result that does nothing, for effects that need no cleanup.
 */
package com.brariren.player

import androidx.compose.runtime.DisposableEffectResult

class EmptyDisposableEffect : DisposableEffectResult {
    override fun dispose() = Unit
}
