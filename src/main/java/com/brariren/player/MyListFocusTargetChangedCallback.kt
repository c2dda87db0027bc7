/*
 * Holds one MutableState holder and forms a one-argument function over MyListFocusTarget. Each
 * call passes the holder and the target to BrariRenAppCallbacks.onMyListFocusTargetChanged and
 * returns its result.
 */
package com.brariren.player

import androidx.compose.runtime.MutableState

// MyListScreen's onFocusTargetChanged, run by BrariRenAppCallbacks.onMyListFocusTargetChanged.
class MyListFocusTargetChangedCallback : Function1<Any?, Any?> {
    @JvmField val myListFocusTarget: MutableState<*>

    constructor(myListFocusTarget: MutableState<*>) {
        this.myListFocusTarget = myListFocusTarget
    }

    override fun invoke(target: Any?): Any? {
        // The cast to MyListFocusTarget throws on null or any other type, so the method only ever
        // sees that type.
        return BrariRenAppCallbacks.onMyListFocusTargetChanged(this.myListFocusTarget, target as MyListFocusTarget)
    }

    companion object {
        @JvmStatic
        fun create(myListFocusTarget: MutableState<*>): MyListFocusTargetChangedCallback {
            return MyListFocusTargetChangedCallback(myListFocusTarget)
        }
    }
}
