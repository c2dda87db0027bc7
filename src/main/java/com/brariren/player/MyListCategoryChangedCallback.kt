/*
 * Captures one MutableState holder and acts as a one-argument function that takes a
 * MyListCategory, which it forwards with the holder to BrariRenAppCallbacks.onMyListCategoryChanged.
 */
package com.brariren.player

import androidx.compose.runtime.MutableState

// MyListScreen's onCategoryChanged, run by BrariRenAppCallbacks.onMyListCategoryChanged.
class MyListCategoryChangedCallback : Function1<Any?, Any?> {
    @JvmField val `f$0`: MutableState<*>

    constructor(mutableState: MutableState<*>) {
        this.`f$0` = mutableState
    }

    override fun invoke(obj: Any?): Any? {
        // The holder is passed before the category, and a null or other type fails the cast and
        // throws.
        return BrariRenAppCallbacks.onMyListCategoryChanged(this.`f$0`, obj as MyListCategory)
    }

    companion object {
        @JvmStatic
        fun create(mutableState: MutableState<*>): MyListCategoryChangedCallback {
            return MyListCategoryChangedCallback(mutableState)
        }
    }
}
