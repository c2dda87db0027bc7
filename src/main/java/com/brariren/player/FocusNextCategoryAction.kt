/*
 * Asks for focus on the category right after this one, located by id.
 */
package com.brariren.player

internal class FocusNextCategoryAction(
    private val categories: List<TvBrowseCategory>,
    private val requestCategoryFocusAt: (Int) -> Unit,
    private val category: TvBrowseCategory
) : () -> Unit {
    override fun invoke() {
        val currentIndex = categories.indexOfFirst { candidate ->
            candidate.id == category.id
        }
        // The last entry and an absent id (-1) request nothing; with four entries only indices 0
        // to 2 move on.
        if (currentIndex in 0 until categories.lastIndex) {
            requestCategoryFocusAt(currentIndex + 1)
        }
    }
}
