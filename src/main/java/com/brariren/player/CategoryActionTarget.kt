/*
 * Data class holding a CategoryActionKind and a name; id defaults to empty and nextFocusId to
 * null.
 */
package com.brariren.player

data class CategoryActionTarget(
    val kind: CategoryActionKind,
    val id: String = "",
    val name: String,
    val nextFocusId: String? = null,
    val suppressInitialOkRelease: Boolean,
)
