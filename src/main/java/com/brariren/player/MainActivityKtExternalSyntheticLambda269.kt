/*
 * Holds two MutableState holders and, when invoked with no arguments, passes them in order to a
 * static method of MainActivityKt, returning its result.
 */
package com.brariren.player

import androidx.compose.runtime.MutableState

// Forwards the action callback to its lambda body in MainActivityKt.
class `MainActivityKt$$ExternalSyntheticLambda269` : Function0<Any?> {
    @JvmField val `f$0`: MutableState<*>
    @JvmField val `f$1`: MutableState<*>

    constructor(mutableState: MutableState<*>, mutableState2: MutableState<*>) {
        this.`f$0` = mutableState
        this.`f$1` = mutableState2
    }

    override fun invoke(): Any? {
        return MainActivityKt.`BrariRenApp$lambda$1029$lambda$1028$lambda$1027$lambda$903$lambda$820$lambda$807$lambda$806`(this.`f$0`, this.`f$1`)
    }

    companion object {
        /**
         * JvmStatic lets Java callers reach create on the class itself, and create does nothing
         * but call the constructor.
         */
        @JvmStatic
        fun create(mutableState: MutableState<*>, mutableState2: MutableState<*>): `MainActivityKt$$ExternalSyntheticLambda269` {
            return `MainActivityKt$$ExternalSyntheticLambda269`(mutableState, mutableState2)
        }
    }
}
