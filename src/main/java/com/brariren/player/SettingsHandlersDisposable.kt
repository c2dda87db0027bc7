/*
 * When the effect is disposed, passes null to each of the three handler callbacks, so no settings
 * shortcut or back handler stays registered after the composition that set it is gone.
 */
package com.brariren.player

import androidx.compose.runtime.DisposableEffectResult

internal class SettingsHandlersDisposable(
    private val onSettingsShortcutHandlerChanged: ((() -> Unit)?) -> Unit,
    private val onSettingsBackHandlerChanged: ((() -> Unit)?) -> Unit,
    private val onAddPlaylistBackHandlerChanged: ((() -> Unit)?) -> Unit
) : DisposableEffectResult {
    override fun dispose() {
        onSettingsShortcutHandlerChanged(null)
        onSettingsBackHandlerChanged(null)
        onAddPlaylistBackHandlerChanged(null)
    }
}
