/*
 * Manages remote-control focus for a lazily rendered list of movie categories. The item builder
 * emits one CategoryRow per category. Rows write the last focused, selected or exited category
 * into the shared MoviesCategoryFocusState, and that value decides which rows can take focus. Up
 * and down moves go to a requester that focuses the neighbouring row at once when it is on screen,
 * or scrolls to it first. The restore helper brings the selected category into view and reports
 * whether its focus request succeeded.
 */
package com.brariren.player

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Focus state of the movie category panel: whether the initial category focus has been
// handled and which category last held focus.
@Stable
internal class MoviesCategoryFocusState {
    var initialFocusHandled by mutableStateOf(false)
    /**
     * Null until a row is focused, selected or left toward the menu; once set, it limits
     * focusability to that row.
     */
    var focusedCategoryId by mutableStateOf<String?>(null)
}

private fun requestCategoryFocusAt(
    interactionEnabled: Boolean, categories: List<MovieBrowseCategory>, categoryFocusRequesters: Map<String, FocusRequester>,
    listState: LazyListState, categoryFocusScope: CoroutineScope, targetIndex: Int
) {
    // Disabled interaction or an index outside the list, such as -1 or categories.size, does
    // nothing.
    if (!interactionEnabled || targetIndex !in categories.indices) return
    val targetCategory = categories[targetIndex]
    val targetRequester = categoryFocusRequesters[targetCategory.id]
    // If target category is already visible/rendered, request focus immediately
    if (listState.layoutInfo.visibleItemsInfo.any { it.index == targetIndex }) {
        // A throw counts as a refused request, so the coroutine fallback below still runs.
        val requestedFocus = try {
            targetRequester?.requestFocus() == true
        } catch (_: Throwable) {
            false
        }
        if (!requestedFocus) {
            categoryFocusScope.launch { requestMovieFocusReliably(targetRequester) }
        }
    } else {
        // Category not yet visible: scroll to it then focus
        categoryFocusScope.launch {
            // The scroll comes first so the target row is composed before its requester is used.
            listState.scrollToItem(targetIndex)
            requestMovieFocusReliably(targetRequester)
        }
    }
}

private suspend fun restoreSelectedCategoryFocus(
    touchBackEnabled: Boolean,
    selectedCategory: MovieBrowseCategory?,
    categories: List<MovieBrowseCategory>,
    listState: LazyListState,
    categoryFocusRequesters: Map<String, FocusRequester>
): Boolean {
    // When touchBackEnabled is set, the call reports success without scrolling or focusing.
    if (touchBackEnabled) return true
    val selectedCategoryId = selectedCategory?.id ?: return false
    val categoryIndex = categories.indexOfFirst { it.id == selectedCategoryId }
    // A selected category that is no longer listed gives -1 here and reports failure.
    if (categoryIndex < 0) return false
    if (!listState.layoutInfo.visibleItemsInfo.any { it.index == categoryIndex }) {
        listState.scrollToItem(categoryIndex)
    }
    // A missing requester is passed on as null; the result is whatever requestMovieFocusReliably
    // reports.
    return requestMovieFocusReliably(categoryFocusRequesters[selectedCategoryId])
}

internal fun LazyListScope.categoryListItems(
    categories: List<MovieBrowseCategory>,
    textScale: Float,
    selectedCategory: MovieBrowseCategory?,
    categoryFocusRequesters: Map<String, FocusRequester>,
    interactionEnabled: Boolean,
    isCategoryRestricted: (MovieBrowseCategory) -> Boolean,
    onCategoryLongPress: (MovieBrowseCategory, Int, Boolean, Boolean) -> Unit,
    focusState: MoviesCategoryFocusState,
    onCategoryFocused: (Int) -> Unit,
    requestCategoryFocusAt: (Int) -> Unit,
    unlockedRestrictedCategoryId: String?,
    onCategoryActivated: (String) -> Unit,
    onCategoryLeft: () -> Unit,
    onRestrictedCategoryUnlockRequested: (MovieBrowseCategory) -> Unit
) {
    // Rows are keyed by category id, and each row's index is looked up by equality within the
    // current list.
    items(categories, key = { category -> category.id }) { category ->
        val index = categories.indexOf(category)
        val isSelected = category.id == selectedCategory?.id
        val isRestricted = isCategoryRestricted(category)
        val focusedCategoryId = focusState.focusedCategoryId
        CategoryRow(
            scale = textScale,
            category = category,
            isSelected = isSelected,
            isRestricted = isRestricted,
            focusRequester = categoryFocusRequesters[category.id],
            // Only the last focused category is a focus entry point while it is still listed
            isFocusable = when {
                !interactionEnabled -> false
                // For example, with ids [a, b, c] and focusedCategoryId "b", only b is focusable.
                // If b is removed or the value is null, every row becomes focusable again.
                categories.any { it.id == focusedCategoryId } -> category.id == focusedCategoryId
                else -> true
            },
            isInScrollableContent = true,
            onLongPress = { onCategoryLongPress(category, index, isSelected, isRestricted) },
            onFocused = {
                focusState.focusedCategoryId = category.id
                onCategoryFocused(index)
            },
            onRowUp = if (index > 0) {
                { requestCategoryFocusAt(index - 1) }
            } else {
                // The first row gets no up handler, and the last row gets no down handler.
                null
            },
            onRowDown = if (index < categories.lastIndex) {
                { requestCategoryFocusAt(index + 1) }
            } else {
                null
            },
            onSelected = {
                if (isRestricted && category.id != unlockedRestrictedCategoryId) {
                    onRestrictedCategoryUnlockRequested(category)
                } else {
                    // The focused id is recorded before activation, so that row stays the focus
                    // entry point.
                    focusState.focusedCategoryId = category.id
                    onCategoryActivated(category.id)
                }
            },
            onEscapeTowardMenu = {
                focusState.focusedCategoryId = category.id
                onCategoryLeft()
            }
        )
    }
}
