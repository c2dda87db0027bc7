/*
 * Captures a single MutableState holder and, on each no-argument call, passes it to a static
 * method of MainActivityKt and returns the result.
 */
package com.brariren.player

import androidx.compose.runtime.MutableState

// Forwards the action callback to its lambda body in MainActivityKt.
class `MainActivityKt$$ExternalSyntheticLambda272` : Function0<Any?> {
    @JvmField val `f$0`: MutableState<*>

    constructor(mutableState: MutableState<*>) {
        this.`f$0` = mutableState
    }

    /**
     * Nothing is cached between calls, so each invocation reaches the MainActivityKt method anew
     * with the same holder.
     */
    override fun invoke(): Any? {
        return MainActivityKt.`BrariRenApp$lambda$1029$lambda$1028$lambda$1027$lambda$903$lambda$820$lambda$811$lambda$810`(this.`f$0`)
    }

    companion object {
        @JvmStatic
        fun create(mutableState: MutableState<*>): `MainActivityKt$$ExternalSyntheticLambda272` {
            return `MainActivityKt$$ExternalSyntheticLambda272`(mutableState)
        }
    }
}
