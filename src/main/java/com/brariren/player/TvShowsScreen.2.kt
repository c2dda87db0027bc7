package com.brariren.player

import androidx.compose.runtime.MutableState

/**
 * Clears all poster-area state, then either hands control back to the embedding screen or
 * re-selects the current category and asks for category focus again.
 */
fun handleCategoryFocusEntered(
    myListOnlyMode: Boolean,
    onEmbeddedReturnToCategories: () -> Unit,
    onCategoryFocusEntered: () -> Unit,
    posterRestorePendingDelegate: MutableState<Boolean>,
    posterAreaHasFocusDelegate: MutableState<Boolean>,
    posterEntryCategoryIdDelegate: MutableState<String?>,
    selectedCategoryDelegate: MutableState<TvBrowseCategory?>,
    onCategoryChanged: (String) -> Unit,
    categoryFocusRequestIdDelegate: MutableState<Int>,
) {
    posterRestorePendingDelegate.value = false
    posterAreaHasFocusDelegate.value = false
    posterEntryCategoryIdDelegate.value = null
    // In my-list-only mode no category change is reported and the focus request counter is left
    // unchanged.
    if (myListOnlyMode) {
        onEmbeddedReturnToCategories()
    } else {
        onCategoryFocusEntered()
        // Re-reports the selected category's id so the caller reloads or keeps its content;
        // nothing is reported when no category is selected.
        selectedCategoryDelegate.value?.let { onCategoryChanged(it.id) }
        // The counter only ever grows, so each call produces a new value (3 becomes 4) that
        // observers can treat as a fresh focus request.
        categoryFocusRequestIdDelegate.value += 1
    }
}

fun handleSeriesSelected(
    onSeriesSelected: (XtreamSeries, Boolean, Boolean) -> Unit,
    selectedCategoryDelegate: MutableState<TvBrowseCategory?>,
    restrictedCategoryNames: List<String>,
    series: XtreamSeries,
    fromContinueWatching: Boolean,
) {
    val selectedCategory = selectedCategoryDelegate.value
    // Restriction depends on the selected category, not on the series itself; with no selected
    // category the series counts as unrestricted.
    val isRestricted = if (selectedCategory != null) {
        isRestrictedCategory(restrictedCategoryNames, selectedCategory)
    } else false
    onSeriesSelected(series, fromContinueWatching, isRestricted)
}

fun handleUnlockDismissed(
    pendingRestrictedCategoryUnlockDelegate: MutableState<TvBrowseCategory?>,
    categoryFocusRequestIdDelegate: MutableState<Int>,
) {
    // Dropping the pending unlock and bumping the focus counter sends focus back to the category
    // list.
    pendingRestrictedCategoryUnlockDelegate.value = null
    categoryFocusRequestIdDelegate.value += 1
}

fun handleCategoryCommit(
    category: TvBrowseCategory,
    onCategoryChanged: (String) -> Unit,
    onCategoryCommitted: () -> Unit,
    onContentFocusEntered: () -> Unit,
    pendingRestrictedCategoryUnlockDelegate: MutableState<TvBrowseCategory?>,
    unlockedRestrictedCategoryIdDelegate: MutableState<String?>,
    focusedCategoryForRestrictionDelegate: MutableState<TvBrowseCategory?>,
    selectedCategoryDelegate: MutableState<TvBrowseCategory?>,
    previewSeriesDelegate: MutableState<XtreamSeries?>,
    posterAreaHasFocusDelegate: MutableState<Boolean>,
    categoryFocusRequestIdDelegate: MutableState<Int>,
) {
    pendingRestrictedCategoryUnlockDelegate.value = null
    // The committed category is recorded as unlocked even when it is not restricted, replacing any
    // earlier unlocked id.
    unlockedRestrictedCategoryIdDelegate.value = category.id
    focusedCategoryForRestrictionDelegate.value = category
    selectedCategoryDelegate.value = category
    previewSeriesDelegate.value = null
    onCategoryChanged(category.id)
    posterAreaHasFocusDelegate.value = false
    categoryFocusRequestIdDelegate.value += 1
    // Both callbacks run only after every state field is updated, and the commit callback always
    // fires before content focus is entered.
    onCategoryCommitted()
    onContentFocusEntered()
}

private fun isRestrictedCategory(restrictedCategories: List<String>, category: TvBrowseCategory): Boolean {
    // Uses rawName unless it is blank. For example, rawName "" with name "Adult Films" and
    // restricted entry "adult" matches case-insensitively, so the result is true; an empty list
    // always gives false.
    val categoryName = category.rawName.ifBlank { category.name }
    return restrictedCategories
        .any { restricted -> categoryName.contains(restricted, ignoreCase = true) }
}
