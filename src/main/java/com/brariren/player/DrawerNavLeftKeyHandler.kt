/*
 * Key predicate that matches only the Left direction key, on any event type.
 */
package com.brariren.player

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.key

private object DrawerNavLeftKeyHandler : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean = event.key == Key.DirectionLeft
}
