/*
 * Captures one MutableState holder and acts as a one-argument function that takes a
 * MyListCategory, which it forwards with the holder to
 * BrariRenAppCallbacks.onMyListCategoryChanged.
 */
package com.brariren.player

import androidx.compose.runtime.MutableState

// MyListScreen's onCategoryChanged, run by BrariRenAppCallbacks.onMyListCategoryChanged.
class MyListCategoryChangedCallback : Function1<Any?, Any?> {
    @JvmField val myListCategory: MutableState<*>

    constructor(myListCategory: MutableState<*>) {
        this.myListCategory = myListCategory
    }

    override fun invoke(category: Any?): Any? {
        // The holder is passed before the category, and a null or other type fails the cast and
        // throws.
        return BrariRenAppCallbacks.onMyListCategoryChanged(this.myListCategory, category as MyListCategory)
    }

    companion object {
        @JvmStatic
        fun create(myListCategory: MutableState<*>): MyListCategoryChangedCallback {
            return MyListCategoryChangedCallback(myListCategory)
        }
    }
}
