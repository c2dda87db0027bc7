/*
 * A disposal result with nothing to undo, for effects that need no cleanup.
 */
package com.brariren.player

import androidx.compose.runtime.DisposableEffectResult

private class EmptyDisposable : DisposableEffectResult {
    override fun dispose() = Unit



}
