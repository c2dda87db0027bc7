/*
 * Holds one MutableState holder and forms a one-argument function over MyListFocusTarget. Each
 * call passes the holder and the target to a static method of MainActivityKt and returns its
 * result.
 */
package com.brariren.player

import androidx.compose.runtime.MutableState

// Forwards the focus-target callback to its lambda body in MainActivityKt.
class `MainActivityKt$$ExternalSyntheticLambda278` : Function1<Any?, Any?> {
    @JvmField val `f$0`: MutableState<*>

    constructor(mutableState: MutableState<*>) {
        this.`f$0` = mutableState
    }

    override fun invoke(obj: Any?): Any? {
        // The cast to MyListFocusTarget throws on null or any other type, so the method only ever
        // sees that type.
        return MainActivityKt.`BrariRenApp$lambda$1029$lambda$1028$lambda$1027$lambda$903$lambda$824$lambda$823`(this.`f$0`, obj as MyListFocusTarget)
    }

    companion object {
        @JvmStatic
        fun create(mutableState: MutableState<*>): `MainActivityKt$$ExternalSyntheticLambda278` {
            return `MainActivityKt$$ExternalSyntheticLambda278`(mutableState)
        }
    }
}
