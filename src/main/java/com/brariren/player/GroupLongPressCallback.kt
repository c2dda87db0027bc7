/*
 * Binds a group name to the group long-press callback and passes the remote flag through
 * unchanged.
 */
package com.brariren.player

internal class GroupLongPressCallback(
    private val onGroupLongPress: (String, Boolean) -> Unit,
    private val group: String
) : (Boolean) -> Unit {
    override fun invoke(fromRemote: Boolean) {
        onGroupLongPress(group, fromRemote)
    }
}
