/*
 * These private helpers update the movie browse screen's shared Compose state when the category
 * list gains focus, a movie is clicked, or a restricted category is unlocked. Each helper receives
 * MutableState holders and callbacks from its caller and changes them only through the matching
 * read and write helpers. Several paths end by raising the category focus request id by one, so
 * every request gets a value that differs from the previous one. Leaving the poster area always
 * clears the poster flags before any callback runs.
 */
package com.brariren.player

import androidx.compose.runtime.MutableState

/**
 * Marks focusRestoreRequestId as the handled restore request and clears the poster-restore pending
 * flag, so both holders are updated together.
 */
private fun resetBrowseRestoreState(
    focusRestoreRequestId: Int,
    handledBrowseRestoreRequestIdState: MutableState<Int>,
    posterRestorePendingState: MutableState<Boolean>
) {
    writeHandledBrowseRestoreRequestId(
        handledBrowseRestoreRequestIdState = handledBrowseRestoreRequestIdState,
        value = focusRestoreRequestId
    )
    writePosterRestorePending(
        posterRestorePendingState = posterRestorePendingState,
        value = false
    )
}

/**
 * The three poster-area holders are reset first, whichever mode is active, so no poster focus or
 * restore state carries over into category browsing.
 */
private fun onCategoryListFocusEntered(
    myListOnlyMode: Boolean,
    onEmbeddedReturnToCategories: () -> Unit,
    onCategoryFocusEntered: () -> Unit,
    posterRestorePendingState: MutableState<Boolean>,
    posterAreaHasFocusState: MutableState<Boolean>,
    posterEntryCategoryIdState: MutableState<String?>,
    selectedCategoryState: MutableState<MovieBrowseCategory?>,
    onCategoryChanged: (String) -> Unit,
    categoryFocusRequestIdState: MutableState<Int>
) {
    writePosterRestorePending(
        posterRestorePendingState = posterRestorePendingState,
        value = false
    )
    writePosterAreaHasFocus(
        posterAreaHasFocusState = posterAreaHasFocusState,
        value = false
    )
    writePosterEntryCategoryId(
        posterEntryCategoryIdState = posterEntryCategoryIdState,
        id = null
    )

    // In my-list-only mode only the embedded callback runs, with no category change report and no
    // focus request bump.
    if (myListOnlyMode) {
        onEmbeddedReturnToCategories()
    } else {
        onCategoryFocusEntered()
        // With no selected category, onCategoryChanged is skipped, but the counter below is still
        // raised.
        readSelectedCategory(selectedCategoryState = selectedCategoryState)?.let { category ->
            onCategoryChanged(category.id)
        }
        // A current id of 3 becomes 4. At Int.MAX_VALUE the addition wraps to Int.MIN_VALUE, which
        // still differs from the previous value.
        writeCategoryFocusRequestId(
            categoryFocusRequestIdState = categoryFocusRequestIdState,
            value = readCategoryFocusRequestId(categoryFocusRequestIdState = categoryFocusRequestIdState) + 1
        )
    }
}

/**
 * Reports the clicked movie together with whether the currently selected category is restricted.
 * When no category is selected, the flag is false.
 */
private fun onMovieClickedForSelection(
    onMovieSelected: (XtreamMovie, Boolean) -> Unit,
    selectedCategoryState: MutableState<MovieBrowseCategory?>,
    restrictedCategoryNames: List<String>,
    movie: XtreamMovie
) {
    val selectedCategory = readSelectedCategory(selectedCategoryState = selectedCategoryState)
    onMovieSelected(
        movie,
        selectedCategory?.let { category ->
            isRestrictedCategory(
                restrictedCategoryNames = restrictedCategoryNames,
                category = category
            )
        } ?: false
    )
}

/**
 * Drops any pending unlock request and raises the category focus request id by one.
 */
private fun clearPendingUnlockAndRefocus(
    pendingRestrictedCategoryUnlockState: MutableState<MovieBrowseCategory?>,
    categoryFocusRequestIdState: MutableState<Int>
) {
    writePendingRestrictedCategoryUnlock(
        pendingRestrictedCategoryUnlockState = pendingRestrictedCategoryUnlockState,
        category = null
    )
    writeCategoryFocusRequestId(
        categoryFocusRequestIdState = categoryFocusRequestIdState,
        value = readCategoryFocusRequestId(categoryFocusRequestIdState = categoryFocusRequestIdState) + 1
    )
}

/**
 * Applies a successful unlock. It records the category both in screen state and in the session
 * object, selects the category, and only then reports the change and moves focus.
 */
private fun onRestrictedCategoryUnlocked(
    category: MovieBrowseCategory,
    restrictedUnlockSessionIdentity: Int,
    onCategoryChanged: (String) -> Unit,
    onContentFocusEntered: () -> Unit,
    pendingRestrictedCategoryUnlockState: MutableState<MovieBrowseCategory?>,
    unlockedRestrictedCategoryIdState: MutableState<String?>,
    focusedCategoryForRestrictionState: MutableState<MovieBrowseCategory?>,
    selectedCategoryState: MutableState<MovieBrowseCategory?>,
    previewMovieState: MutableState<XtreamMovie?>,
    posterAreaHasFocusState: MutableState<Boolean>,
    categoryFocusRequestIdState: MutableState<Int>
) {
    writePendingRestrictedCategoryUnlock(
        pendingRestrictedCategoryUnlockState = pendingRestrictedCategoryUnlockState,
        category = null
    )
    writeUnlockedRestrictedCategoryId(
        unlockedRestrictedCategoryIdState = unlockedRestrictedCategoryIdState,
        id = category.id
    )
    // The unlock is recorded under restrictedUnlockSessionIdentity together with the category id,
    // separately from unlockedRestrictedCategoryIdState.
    RestrictedMovieBrowseUnlockSession.unlock(
        restrictedUnlockSessionIdentity,
        category.id
    )
    writeFocusedCategoryForRestriction(
        focusedCategoryForRestrictionState = focusedCategoryForRestrictionState,
        category = category
    )
    writeSelectedCategory(
        selectedCategoryState = selectedCategoryState,
        category = category
    )
    // The preview movie is set to null before onCategoryChanged runs for the new category.
    writePreviewMovie(
        previewMovieState = previewMovieState,
        movie = null
    )
    onCategoryChanged(category.id)
    writePosterAreaHasFocus(
        posterAreaHasFocusState = posterAreaHasFocusState,
        value = false
    )
    writeCategoryFocusRequestId(
        categoryFocusRequestIdState = categoryFocusRequestIdState,
        value = readCategoryFocusRequestId(categoryFocusRequestIdState = categoryFocusRequestIdState) + 1
    )
    // Content focus is entered last, after the poster focus flag and the focus request id have
    // been updated.
    onContentFocusEntered()
}
