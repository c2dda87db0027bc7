/*
 * Captures one MutableState holder and acts as a one-argument function that takes a
 * MyListCategory, which it forwards with the holder to a static method of MainActivityKt.
 */
package com.brariren.player

import androidx.compose.runtime.MutableState

// Forwards the category callback to its lambda body in MainActivityKt.
class `MainActivityKt$$ExternalSyntheticLambda277` : Function1<Any?, Any?> {
    @JvmField val `f$0`: MutableState<*>

    constructor(mutableState: MutableState<*>) {
        this.`f$0` = mutableState
    }

    override fun invoke(obj: Any?): Any? {
        // The holder is passed before the category, and a null or other type fails the cast and
        // throws.
        return MainActivityKt.`BrariRenApp$lambda$1029$lambda$1028$lambda$1027$lambda$903$lambda$822$lambda$821`(this.`f$0`, obj as MyListCategory)
    }

    companion object {
        @JvmStatic
        fun create(mutableState: MutableState<*>): `MainActivityKt$$ExternalSyntheticLambda277` {
            return `MainActivityKt$$ExternalSyntheticLambda277`(mutableState)
        }
    }
}
