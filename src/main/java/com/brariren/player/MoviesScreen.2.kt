/*
 * Builds the event handlers for a movie-browsing screen that moves focus between a category list
 * and a poster grid, where some categories stay locked until unlocked. Small read and replace
 * extensions over Compose MutableState give each piece of screen state a named getter and setter.
 * The capture functions close over those states and return lambdas that update several of them in
 * one step. The unlock lives in two places, the unlocked-category-id state and
 * RestrictedMovieBrowseUnlockSession keyed by an identity int, and every handler that drops it
 * clears both. Focus moves are signalled by incrementing integer request ids.
 */
package com.brariren.player

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

private fun noopAction0() = Unit

private fun onListReceived(it: List<String>) = Unit

private fun onStringReceived(it: String) = Unit

private fun noopAction1() = Unit

private fun onTwoStringsFlag(unusedText: String, unusedText2: String, unusedFlag: Boolean, unusedText3: String?) = Unit

private fun noopAction2() = Unit

private fun onMovieReceived(it: XtreamMovie) = Unit

private fun noopAction3() = Unit

private fun onMovieFlag(unusedMovie: XtreamMovie, unusedFlag: Boolean) = Unit

/**
 * Each current* reader returns value at the moment it is called, so a remembered lambda that calls
 * it sees the latest state rather than the value at creation.
 */
private fun MutableState<List<MovieBrowseCategory>>.currentCategories(): List<MovieBrowseCategory> = value

private fun MutableState<MovieBrowseCategory?>.currentSelectedCategory(): MovieBrowseCategory? = value

private fun MutableState<MovieBrowseCategory?>.currentFocusedCategoryForRestriction(): MovieBrowseCategory? = value

private fun MutableState<String?>.currentUnlockedRestrictedCategoryId(): String? = value

private fun MutableState<MovieBrowseCategory?>.currentPendingRestrictedCategoryUnlock(): MovieBrowseCategory? = value

// Built-in "__brariren_" categories are never restricted; others match the restricted names ignoring case.
private fun isRestrictedCategory(restrictedCategoryNames: List<String>, category: MovieBrowseCategory): Boolean {
    // The prefix test ignores case, so an id such as "__BRARIREN_all" is exempt as well.
    if (category.id.startsWith("__brariren_", ignoreCase = true)) {
        return false
    }
    // Names are compared without case, so "Adult" matches a restricted entry "adult". An empty
    // restricted list makes every category unrestricted, because any returns false.
    return restrictedCategoryNames.any { it.equals(category.name, ignoreCase = true) }
}

private fun MutableState<List<XtreamMovie>>.currentMovies(): List<XtreamMovie> = value

private fun MutableState<String?>.currentMoviesCategoryId(): String? = value

private fun MutableState<Set<Int>>.currentMyListIds(): Set<Int> = value

private fun MutableState<List<XtreamMovie>>.currentMyListMovies(): List<XtreamMovie> = value

private fun MutableState<Boolean>.currentCategoriesLoading(): Boolean = value

private fun MutableState<Boolean>.currentMoviesLoading(): Boolean = value

private fun MutableState<String?>.currentErrorMessage(): String? = value

private fun MutableState<XtreamMovie?>.currentPreviewMovie(): XtreamMovie? = value

private fun MutableState<Map<Int, XtreamMovieInfo>>.currentPreviewInfoCache(): Map<Int, XtreamMovieInfo> = value

private fun MutableState<Boolean>.currentPosterAreaHasFocus(): Boolean = value

private fun MutableState<Int>.currentCategoryFocusRequestId(): Int = value

private fun MutableState<Int>.currentPosterEntryFocusRequestId(): Int = value

private fun MutableState<Int?>.currentPosterEntryTargetMovieId(): Int? = value

private fun MutableState<String?>.currentPosterEntryCategoryId(): String? = value

private fun MutableState<Boolean>.currentPosterRestorePending(): Boolean = value

private fun MutableState<Int>.currentHandledBrowseRestoreRequestId(): Int = value

/**
 * Observers see a change only when value is assigned, so list, set and map changes are made by
 * passing a whole new collection here.
 */
private fun MutableState<List<MovieBrowseCategory>>.replaceCategories(newItems: List<MovieBrowseCategory>) {
    value = newItems
}

private fun MutableState<MovieBrowseCategory?>.replaceSelectedCategory(category: MovieBrowseCategory?) {
    value = category
}

private fun MutableState<MovieBrowseCategory?>.replaceFocusedCategoryForRestriction(
    category: MovieBrowseCategory?
) {
    value = category
}

private fun MutableState<String?>.replaceUnlockedRestrictedCategoryId(value: String?) {
    this.value = value
}

private fun MutableState<MovieBrowseCategory?>.replacePendingRestrictedCategoryUnlock(
    category: MovieBrowseCategory?
) {
    value = category
}

private fun MutableState<List<XtreamMovie>>.replaceMovies(newItems: List<XtreamMovie>) {
    value = newItems
}

private fun MutableState<String?>.replaceMoviesCategoryId(value: String?) {
    this.value = value
}

private fun MutableState<Set<Int>>.replaceMyListIds(value: Set<Int>) {
    this.value = value
}

private fun MutableState<List<XtreamMovie>>.replaceMyListMovies(newItems: List<XtreamMovie>) {
    value = newItems
}

private fun MutableState<Boolean>.replaceCategoriesLoading(value: Boolean) {
    this.value = value
}

private fun MutableState<Boolean>.replaceMoviesLoading(value: Boolean) {
    this.value = value
}

private fun MutableState<String?>.replaceErrorMessage(value: String?) {
    this.value = value
}

private fun MutableState<XtreamMovie?>.replacePreviewMovie(movie: XtreamMovie?) {
    value = movie
}

private fun MutableState<Map<Int, XtreamMovieInfo>>.replacePreviewInfoCache(
    value: Map<Int, XtreamMovieInfo>
) {
    this.value = value
}

private fun MutableState<Boolean>.replacePosterAreaHasFocus(value: Boolean) {
    this.value = value
}

/**
 * Callers always set current + 1, so every request differs from the last, for example 3 then 4,
 * even when it aims at the same target.
 */
private fun MutableState<Int>.replaceCategoryFocusRequestId(value: Int) {
    this.value = value
}

private fun MutableState<Int>.replacePosterEntryFocusRequestId(value: Int) {
    this.value = value
}

private fun MutableState<Int?>.replacePosterEntryTargetMovieId(value: Int?) {
    this.value = value
}

private fun MutableState<String?>.replacePosterEntryCategoryId(value: String?) {
    this.value = value
}

private fun MutableState<Boolean>.replacePosterRestorePending(value: Boolean) {
    this.value = value
}

private fun MutableState<Int>.replaceHandledBrowseRestoreRequestId(value: Int) {
    this.value = value
}

/**
 * Not remembered, so each call returns a new lambda that holds the arguments of that call.
 */
private fun captureCategoryFocusListener(
    onCategoryFocusEntered: () -> Unit,
    restrictedUnlockSessionIdentity: Int,
    onShowNavigationRail: () -> Unit,
    posterAreaHasFocusState: MutableState<Boolean>,
    posterRestorePendingState: MutableState<Boolean>,
    posterEntryCategoryIdState: MutableState<String?>,
    selectedCategoryState: MutableState<MovieBrowseCategory?>,
    onCategoryChanged: (String) -> Unit,
    categoryFocusRequestIdState: MutableState<Int>,
    unlockedRestrictedCategoryIdState: MutableState<String?>,
    pendingRestrictedCategoryUnlockState: MutableState<MovieBrowseCategory?>,
    focusedCategoryForRestrictionState: MutableState<MovieBrowseCategory?>
): () -> Unit {
    return {
        // True means the poster grid held focus until now, so focus is returning from the posters
        // to the categories.
        if (posterAreaHasFocusState.currentPosterAreaHasFocus()) {
            // Poster flags are cleared before any callback runs, so the callbacks already see
            // focus outside the poster grid.
            posterRestorePendingState.replacePosterRestorePending(false)
            posterAreaHasFocusState.replacePosterAreaHasFocus(false)
            posterEntryCategoryIdState.replacePosterEntryCategoryId(null)
            onCategoryFocusEntered()
            // Reports the selected category id again. With no selection, onCategoryChanged is not
            // called.
            selectedCategoryState.currentSelectedCategory()?.let { onCategoryChanged(it.id) }
            // The new id, for example 4 to 5, asks for category focus again even if the same
            // category was focused last.
            categoryFocusRequestIdState.replaceCategoryFocusRequestId(
                categoryFocusRequestIdState.currentCategoryFocusRequestId() + 1
            )
        } else {
            // The unlocked id and the session for this identity are cleared together so they never
            // disagree. After this, a restricted category has to be unlocked again.
            unlockedRestrictedCategoryIdState.replaceUnlockedRestrictedCategoryId(null)
            RestrictedMovieBrowseUnlockSession.clear(restrictedUnlockSessionIdentity)
            pendingRestrictedCategoryUnlockState.replacePendingRestrictedCategoryUnlock(null)
            focusedCategoryForRestrictionState.replaceFocusedCategoryForRestriction(null)
            onShowNavigationRail()
        }
    }
}

/**
 * remember with no keys keeps the lambda from the first composition, so later calls return it
 * unchanged. The states are still read when it runs.
 */
@Composable
private fun captureResetRestrictedUnlock(
    restrictedUnlockSessionIdentity: Int,
    onShowNavigationRail: () -> Unit,
    unlockedRestrictedCategoryIdState: MutableState<String?>,
    pendingRestrictedCategoryUnlockState: MutableState<MovieBrowseCategory?>,
    focusedCategoryForRestrictionState: MutableState<MovieBrowseCategory?>
): () -> Unit {
    return remember {
        {
            // Performs the same reset as the other branch of the category focus listener, so both
            // paths leave no unlock, no pending unlock and no focused restricted category.
            unlockedRestrictedCategoryIdState.replaceUnlockedRestrictedCategoryId(null)
            RestrictedMovieBrowseUnlockSession.clear(restrictedUnlockSessionIdentity)
            pendingRestrictedCategoryUnlockState.replacePendingRestrictedCategoryUnlock(null)
            focusedCategoryForRestrictionState.replaceFocusedCategoryForRestriction(null)
            onShowNavigationRail()
        }
    }
}

/**
 * Remembered without keys, like the reset above. It runs when a restricted category takes focus.
 */
@Composable
private fun captureOnRestrictedCategoryFocused(
    onCategoryFocusEntered: () -> Unit,
    restrictedUnlockSessionIdentity: Int,
    onContentFocusEntered: () -> Unit,
    unlockedRestrictedCategoryIdState: MutableState<String?>,
    focusedCategoryForRestrictionState: MutableState<MovieBrowseCategory?>,
    posterAreaHasFocusState: MutableState<Boolean>
): (MovieBrowseCategory) -> Unit {
    return remember {
        { category: MovieBrowseCategory ->
            onCategoryFocusEntered()
            // The unlock survives only for the category that owns it. If "7" is unlocked and "9"
            // takes focus, the unlock and session are cleared. If "7" takes focus, it is kept. If
            // nothing is unlocked, nothing is cleared.
            if (unlockedRestrictedCategoryIdState.currentUnlockedRestrictedCategoryId() != null &&
                unlockedRestrictedCategoryIdState.currentUnlockedRestrictedCategoryId() != category.id
            ) {
                unlockedRestrictedCategoryIdState.replaceUnlockedRestrictedCategoryId(null)
                RestrictedMovieBrowseUnlockSession.clear(restrictedUnlockSessionIdentity)
            }
            // The category stays here until either the category focus listener or the reset lambda
            // sets it back to null.
            focusedCategoryForRestrictionState.replaceFocusedCategoryForRestriction(category)
            posterAreaHasFocusState.replacePosterAreaHasFocus(false)
            onContentFocusEntered()
        }
    }
}

/**
 * The category waiting for an unlock. Both the category focus listener and the reset lambda set it
 * to null.
 */
@Composable
private fun captureOnPendingRestrictedCategory(
    pendingRestrictedCategoryUnlockState: MutableState<MovieBrowseCategory?>
): (MovieBrowseCategory) -> Unit {
    return remember {
        { category: MovieBrowseCategory ->
            pendingRestrictedCategoryUnlockState.replacePendingRestrictedCategoryUnlock(category)
        }
    }
}

/**
 * Changes the selection without moving focus. It applies the same unlock rule as above, then
 * clears any poster entry target so the grid has no entry pending.
 */
@Composable
private fun captureOnCategorySelected(
    restrictedUnlockSessionIdentity: Int,
    onCategoryChanged: (String) -> Unit,
    unlockedRestrictedCategoryIdState: MutableState<String?>,
    posterEntryTargetMovieIdState: MutableState<Int?>,
    posterEntryCategoryIdState: MutableState<String?>,
    selectedCategoryState: MutableState<MovieBrowseCategory?>,
    previewMovieState: MutableState<XtreamMovie?>
): (MovieBrowseCategory) -> Unit {
    return remember {
        { category: MovieBrowseCategory ->
            if (unlockedRestrictedCategoryIdState.currentUnlockedRestrictedCategoryId() != null &&
                unlockedRestrictedCategoryIdState.currentUnlockedRestrictedCategoryId() != category.id
            ) {
                unlockedRestrictedCategoryIdState.replaceUnlockedRestrictedCategoryId(null)
                RestrictedMovieBrowseUnlockSession.clear(restrictedUnlockSessionIdentity)
            }
            posterEntryTargetMovieIdState.replacePosterEntryTargetMovieId(null)
            posterEntryCategoryIdState.replacePosterEntryCategoryId(null)
            selectedCategoryState.replaceSelectedCategory(category)
            // The preview is cleared before onCategoryChanged runs, so a movie from the previous
            // category is not left as the preview.
            previewMovieState.replacePreviewMovie(null)
            onCategoryChanged(category.id)
        }
    }
}

@Composable
private fun captureOnCategorySelectedWithFocus(
    restrictedUnlockSessionIdentity: Int,
    initialFocusMovieId: Int?,
    onCategoryChanged: (String) -> Unit,
    onContentFocusEntered: () -> Unit,
    unlockedRestrictedCategoryIdState: MutableState<String?>,
    selectedCategoryState: MutableState<MovieBrowseCategory?>,
    posterEntryTargetMovieIdState: MutableState<Int?>,
    posterEntryCategoryIdState: MutableState<String?>,
    previewMovieState: MutableState<XtreamMovie?>,
    posterAreaHasFocusState: MutableState<Boolean>,
    posterEntryFocusRequestIdState: MutableState<Int>
): (MovieBrowseCategory) -> Unit {
    return remember {
        { category: MovieBrowseCategory ->
            if (unlockedRestrictedCategoryIdState.currentUnlockedRestrictedCategoryId() != null &&
                unlockedRestrictedCategoryIdState.currentUnlockedRestrictedCategoryId() != category.id
            ) {
                unlockedRestrictedCategoryIdState.replaceUnlockedRestrictedCategoryId(null)
                RestrictedMovieBrowseUnlockSession.clear(restrictedUnlockSessionIdentity)
            }
            // Only aim at the initial movie when re-entering the already selected category
            posterEntryTargetMovieIdState.replacePosterEntryTargetMovieId(
                initialFocusMovieId.takeIf { selectedCategoryState.currentSelectedCategory()?.id == category.id }
            )
            // Unlike plain selection, the entry category is kept, together with the target, for
            // the poster grid to use.
            posterEntryCategoryIdState.replacePosterEntryCategoryId(category.id)
            selectedCategoryState.replaceSelectedCategory(category)
            previewMovieState.replacePreviewMovie(null)
            onCategoryChanged(category.id)
            posterAreaHasFocusState.replacePosterAreaHasFocus(false)
            // Incrementing, for example 2 to 3, asks the grid to take focus. The poster area flag
            // is set to false first, since the posters do not hold focus yet.
            posterEntryFocusRequestIdState.replacePosterEntryFocusRequestId(
                posterEntryFocusRequestIdState.currentPosterEntryFocusRequestId() + 1
            )
            onContentFocusEntered()
        }
    }
}

@Composable
private fun captureOnMovieFocusRestored(
    focusRestoreRequestId: Int,
    posterOnlyMode: Boolean,
    onMovieFocused: (XtreamMovie) -> Unit,
    onContentFocusEntered: () -> Unit,
    handledBrowseRestoreRequestIdState: MutableState<Int>,
    posterRestorePendingState: MutableState<Boolean>,
    posterAreaHasFocusState: MutableState<Boolean>,
    posterEntryCategoryIdState: MutableState<String?>,
    previewMovieState: MutableState<XtreamMovie?>
): (XtreamMovie) -> Unit {
    // Keyed on the restore id, the mode and the movie callback, so a new lambda is built when any
    // of them changes. It then records the current request id.
    return remember(focusRestoreRequestId, posterOnlyMode, onMovieFocused) {
        { movie: XtreamMovie ->
            handledBrowseRestoreRequestIdState.replaceHandledBrowseRestoreRequestId(focusRestoreRequestId)
            posterRestorePendingState.replacePosterRestorePending(false)
            // From here on, the category focus listener takes its first branch.
            posterAreaHasFocusState.replacePosterAreaHasFocus(true)
            posterEntryCategoryIdState.replacePosterEntryCategoryId(null)
            // In poster-only mode the preview state is left unchanged. Otherwise the restored
            // movie becomes the preview.
            if (!posterOnlyMode) {
                previewMovieState.replacePreviewMovie(movie)
            }
            // The caller is notified only after the local state has been updated, so it sees the
            // posters as focused.
            onMovieFocused(movie)
            onContentFocusEntered()
        }
    }
}
