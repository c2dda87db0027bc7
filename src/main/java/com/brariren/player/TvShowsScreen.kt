/*
 * Holds the TV shows screen's state plumbing: a getter and setter for each remembered
 * MutableState, a name-based check for restricted categories, and handlers that move focus between
 * the category list, the posters and the navigation rail. The handlers read and write state only
 * through these accessors, so every change is a plain assignment to a MutableState value, which
 * Compose observes. Focus moves are signalled by incrementing integer request ids rather than by
 * direct focus calls. A restore request is marked done by copying its id into
 * handledBrowseRestoreRequestId. The three restricted-unlock fields are always cleared together
 * when focus leaves for the navigation rail.
 */
package com.brariren.player

import androidx.compose.runtime.MutableState

// TvShowsScreen helpers: small state accessors and setters for the screen's
// remembered state, the restricted-category check, and the focus, selection and
// restore callbacks built from that state.

internal fun tvShowsScreenLambda19Lambda18() = Unit

internal fun tvShowsScreenLambda21Lambda20(it: List<TvBrowseCategory>) = Unit

internal fun tvShowsScreenLambda23Lambda22(it: String) = Unit

internal fun tvShowsScreenLambda25Lambda24() = Unit

internal fun tvShowsScreenLambda27Lambda26(first: String, second: String, hasScrollableStrip: Boolean, third: String?) = Unit

internal fun tvShowsScreenLambda29Lambda28() = Unit

internal fun tvShowsScreenLambda31Lambda30() = Unit

internal fun tvShowsScreenLambda33Lambda32(it: XtreamSeries) = Unit

internal fun tvShowsScreenLambda35Lambda34() = Unit

internal fun tvShowsScreenLambda37Lambda36(series: XtreamSeries, showTitles: Boolean, cacheInfo: Boolean) = Unit

/**
 * Each getter and setter pair below reads or assigns one MutableState's value and adds no logic,
 * so readers of that state recompose on each assignment.
 */
private fun tvShowsScreenLambda46(categories: MutableState<List<TvBrowseCategory>>): List<TvBrowseCategory> = categories.value

private fun tvShowsScreenLambda47(categories: MutableState<List<TvBrowseCategory>>, list: List<TvBrowseCategory>) {
    categories.value = list
}

private fun tvShowsScreenLambda51(selectedCategory: MutableState<TvBrowseCategory?>): TvBrowseCategory? =
    selectedCategory.value

private fun tvShowsScreenLambda52(selectedCategory: MutableState<TvBrowseCategory?>, category: TvBrowseCategory?) {
    selectedCategory.value = category
}

private fun tvShowsScreenLambda54(focusedCategoryForRestriction: MutableState<TvBrowseCategory?>): TvBrowseCategory? =
    focusedCategoryForRestriction.value

private fun tvShowsScreenLambda55(focusedCategoryForRestriction: MutableState<TvBrowseCategory?>, category: TvBrowseCategory?) {
    focusedCategoryForRestriction.value = category
}

private fun tvShowsScreenLambda57(unlockedRestrictedCategoryId: MutableState<String?>): String? =
    unlockedRestrictedCategoryId.value

private fun tvShowsScreenLambda58(unlockedRestrictedCategoryId: MutableState<String?>, value: String?) {
    unlockedRestrictedCategoryId.value = value
}

private fun tvShowsScreenLambda60(pendingRestrictedCategoryUnlock: MutableState<TvBrowseCategory?>): TvBrowseCategory? =
    pendingRestrictedCategoryUnlock.value

private fun tvShowsScreenLambda61(pendingRestrictedCategoryUnlock: MutableState<TvBrowseCategory?>, category: TvBrowseCategory?) {
    pendingRestrictedCategoryUnlock.value = category
}

private fun tvShowsScreenIsRestrictedCategory(
    restrictedCategoryNames: List<String>,
    category: TvBrowseCategory
): Boolean {
    if (category.id.startsWith("__brariren_", ignoreCase = true)) return false
    // A name matches regardless of case, so "Kids" and "kids" both count. An empty name list makes
    // any return false, so every category stays open. This line is reached only after ids starting
    // with the prefix above, in any case, have already been exempted, whatever their name.
    return restrictedCategoryNames.any { it.equals(category.name, ignoreCase = true) }
}

private fun tvShowsScreenLambda64(series: MutableState<List<XtreamSeries>>): List<XtreamSeries> = series.value

private fun tvShowsScreenLambda65(series: MutableState<List<XtreamSeries>>, list: List<XtreamSeries>) {
    series.value = list
}

private fun tvShowsScreenLambda67(seriesCategoryId: MutableState<String>): String = seriesCategoryId.value

private fun tvShowsScreenLambda68(seriesCategoryId: MutableState<String>, value: String) {
    seriesCategoryId.value = value
}

private fun tvShowsScreenLambda70(myListIds: MutableState<Set<Int>>): Set<Int> = myListIds.value

private fun tvShowsScreenLambda71(myListIds: MutableState<Set<Int>>, set: Set<Int>) {
    myListIds.value = set
}

private fun tvShowsScreenLambda73(myListSeries: MutableState<List<XtreamSeries>>): List<XtreamSeries> =
    myListSeries.value

private fun tvShowsScreenLambda74(myListSeries: MutableState<List<XtreamSeries>>, list: List<XtreamSeries>) {
    myListSeries.value = list
}

private fun tvShowsScreenLambda76(categoriesLoading: MutableState<Boolean>): Boolean =
    categoriesLoading.value

private fun tvShowsScreenLambda77(categoriesLoading: MutableState<Boolean>, value: Boolean) {
    categoriesLoading.value = value
}

private fun tvShowsScreenLambda79(seriesLoading: MutableState<Boolean>): Boolean = seriesLoading.value

private fun tvShowsScreenLambda80(seriesLoading: MutableState<Boolean>, value: Boolean) {
    seriesLoading.value = value
}

private fun tvShowsScreenLambda82(errorMessage: MutableState<String?>): String? = errorMessage.value

private fun tvShowsScreenLambda83(errorMessage: MutableState<String?>, value: String?) {
    errorMessage.value = value
}

private fun tvShowsScreenLambda85(previewSeries: MutableState<XtreamSeries?>): XtreamSeries? = previewSeries.value

private fun tvShowsScreenLambda86(previewSeries: MutableState<XtreamSeries?>, series: XtreamSeries?) {
    previewSeries.value = series
}

/**
 * The map type is read-only, so an update means building a new map and assigning it through the
 * setter.
 */
private fun tvShowsScreenLambda88(previewInfoCache: MutableState<Map<Int, TvShowPreviewInfo>>): Map<Int, TvShowPreviewInfo> =
    previewInfoCache.value

private fun tvShowsScreenLambda89(previewInfoCache: MutableState<Map<Int, TvShowPreviewInfo>>, map: Map<Int, TvShowPreviewInfo>) {
    previewInfoCache.value = map
}

private fun tvShowsScreenLambda91(posterAreaHasFocus: MutableState<Boolean>): Boolean = posterAreaHasFocus.value

private fun tvShowsScreenLambda92(posterAreaHasFocus: MutableState<Boolean>, value: Boolean) {
    posterAreaHasFocus.value = value
}

/**
 * The handlers in this file only ever increase these counters by one, for example from 3 to 4.
 * Each request therefore yields a value different from the last, even when the same target is
 * requested twice.
 */
private fun tvShowsScreenLambda94(categoryFocusRequestId: MutableState<Int>): Int = categoryFocusRequestId.value

private fun tvShowsScreenLambda95(categoryFocusRequestId: MutableState<Int>, value: Int) {
    categoryFocusRequestId.value = value
}

private fun tvShowsScreenLambda97(posterEntryFocusRequestId: MutableState<Int>): Int =
    posterEntryFocusRequestId.value

private fun tvShowsScreenLambda98(posterEntryFocusRequestId: MutableState<Int>, value: Int) {
    posterEntryFocusRequestId.value = value
}

private fun tvShowsScreenLambda100(posterEntryTargetSeriesId: MutableState<Int?>): Int? = posterEntryTargetSeriesId.value

private fun tvShowsScreenLambda101(posterEntryTargetSeriesId: MutableState<Int?>, value: Int?) {
    posterEntryTargetSeriesId.value = value
}

private fun tvShowsScreenLambda103(posterEntryCategoryId: MutableState<String?>): String? = posterEntryCategoryId.value

private fun tvShowsScreenLambda104(posterEntryCategoryId: MutableState<String?>, value: String?) {
    posterEntryCategoryId.value = value
}

private fun tvShowsScreenLambda106(posterRestorePending: MutableState<Boolean>): Boolean = posterRestorePending.value

private fun tvShowsScreenLambda107(posterRestorePending: MutableState<Boolean>, value: Boolean) {
    posterRestorePending.value = value
}

/**
 * Written only by the two poster callbacks at the end of this file, each storing the
 * focusRestoreRequestId it was given.
 */
private fun tvShowsScreenLambda110(handledBrowseRestoreRequestId: MutableState<Int>): Int = handledBrowseRestoreRequestId.value

private fun tvShowsScreenLambda111(handledBrowseRestoreRequestId: MutableState<Int>, value: Int) {
    handledBrowseRestoreRequestId.value = value
}

/**
 * Has two outcomes depending on where focus is: from the posters it returns to the category list,
 * and from the category list it opens the navigation rail.
 */
internal fun tvShowsScreenLambda116Lambda115(
    onCategoryFocusEntered: () -> Unit,
    onShowNavigationRail: () -> Unit,
    posterAreaHasFocus: MutableState<Boolean>,
    posterEntryCategoryId: MutableState<String?>,
    posterRestorePending: MutableState<Boolean>,
    selectedCategory: MutableState<TvBrowseCategory?>,
    onCategoryChanged: (String) -> Unit,
    categoryFocusRequestId: MutableState<Int>,
    unlockedRestrictedCategoryId: MutableState<String?>,
    pendingRestrictedCategoryUnlock: MutableState<TvBrowseCategory?>,
    focusedCategoryForRestriction: MutableState<TvBrowseCategory?>
) {
    // While the posters hold focus, this branch pulls focus back to the categories and ends any
    // pending poster entry or restore instead of opening the rail.
    if (tvShowsScreenLambda91(posterAreaHasFocus)) {
        tvShowsScreenLambda92(posterAreaHasFocus, false)
        tvShowsScreenLambda104(posterEntryCategoryId, null)
        tvShowsScreenLambda107(posterRestorePending, false)
        onCategoryFocusEntered()
        val category = tvShowsScreenLambda51(selectedCategory)
        // Re-sends the selected category id after focus returns to the list. This is skipped when
        // nothing has been selected yet.
        if (category != null) onCategoryChanged(category.id)
        // The increment, for example from 2 to 3, is the only focus request made here. The
        // category list is never focused directly.
        tvShowsScreenLambda95(categoryFocusRequestId, tvShowsScreenLambda94(categoryFocusRequestId) + 1)
    } else {
        // No category stays marked unlocked, pending or focused for restriction once focus heads
        // to the rail.
        tvShowsScreenLambda58(unlockedRestrictedCategoryId, null)
        tvShowsScreenLambda61(pendingRestrictedCategoryUnlock, null)
        tvShowsScreenLambda55(focusedCategoryForRestriction, null)
        onShowNavigationRail()
    }
}

/**
 * Performs the same rail exit as the else branch above, without the poster-focus check. The
 * restriction fields are cleared before onShowNavigationRail runs, so that callback already sees
 * them empty.
 */
internal fun tvShowsScreenLambda148Lambda124Lambda123(
    onShowNavigationRail: () -> Unit,
    unlockedRestrictedCategoryId: MutableState<String?>,
    pendingRestrictedCategoryUnlock: MutableState<TvBrowseCategory?>,
    focusedCategoryForRestriction: MutableState<TvBrowseCategory?>
) {
    tvShowsScreenLambda58(unlockedRestrictedCategoryId, null)
    tvShowsScreenLambda61(pendingRestrictedCategoryUnlock, null)
    tvShowsScreenLambda55(focusedCategoryForRestriction, null)
    onShowNavigationRail()
}

internal fun tvShowsScreenLambda148Lambda127Lambda126(
    onCategoryFocusEntered: () -> Unit,
    onCategoryCommitted: () -> Unit,
    onContentFocusEntered: () -> Unit,
    unlockedRestrictedCategoryId: MutableState<String?>,
    focusedCategoryForRestriction: MutableState<TvBrowseCategory?>,
    posterAreaHasFocus: MutableState<Boolean>,
    category: TvBrowseCategory
) {
    onCategoryFocusEntered()
    val unlocked = tvShowsScreenLambda57(unlockedRestrictedCategoryId)
    // An unlock survives only while focus stays on the category it was recorded for. With "12"
    // unlocked, focusing "15" clears it, while refocusing "12" keeps it. A null value needs no
    // clearing.
    if (unlocked != null && unlocked != category.id) {
        tvShowsScreenLambda58(unlockedRestrictedCategoryId, null)
    }
    // Records which category holds focus for the restriction fields. posterAreaHasFocus drops to
    // false because focus is now in the category list.
    tvShowsScreenLambda55(focusedCategoryForRestriction, category)
    tvShowsScreenLambda92(posterAreaHasFocus, false)
    // The commit callback runs before the content-focus callback, the same order used when
    // entering the posters below.
    onCategoryCommitted()
    onContentFocusEntered()
}

internal fun tvShowsScreenLambda148Lambda129Lambda128(
    pendingRestrictedCategoryUnlock: MutableState<TvBrowseCategory?>,
    category: TvBrowseCategory
) {
    // Only records the category as awaiting unlock. Selection, focus and the unlocked id are left
    // untouched.
    tvShowsScreenLambda61(pendingRestrictedCategoryUnlock, category)
}

/**
 * Selects a category while focus stays in the list. Both poster-entry fields are cleared so no
 * earlier entry target applies, and the preview is emptied before onCategoryChanged reports the
 * new id.
 */
internal fun tvShowsScreenLambda148Lambda131Lambda130(
    onCategoryChanged: (String) -> Unit,
    posterEntryTargetSeriesId: MutableState<Int?>,
    posterEntryCategoryId: MutableState<String?>,
    selectedCategory: MutableState<TvBrowseCategory?>,
    previewSeries: MutableState<XtreamSeries?>,
    category: TvBrowseCategory
) {
    tvShowsScreenLambda101(posterEntryTargetSeriesId, null)
    tvShowsScreenLambda104(posterEntryCategoryId, null)
    tvShowsScreenLambda52(selectedCategory, category)
    tvShowsScreenLambda86(previewSeries, null)
    onCategoryChanged(category.id)
}

internal fun tvShowsScreenLambda148Lambda133Lambda132(
    initialFocusSeriesId: Int?,
    onCategoryChanged: (String) -> Unit,
    onCategoryCommitted: () -> Unit,
    onContentFocusEntered: () -> Unit,
    selectedCategory: MutableState<TvBrowseCategory?>,
    posterEntryTargetSeriesId: MutableState<Int?>,
    posterEntryCategoryId: MutableState<String?>,
    previewSeries: MutableState<XtreamSeries?>,
    posterAreaHasFocus: MutableState<Boolean>,
    posterEntryFocusRequestId: MutableState<Int>,
    category: TvBrowseCategory
) {
    val current = tvShowsScreenLambda51(selectedCategory)
    // The series target is kept only when the category is already selected. With current id "7"
    // and category "7", an initialFocusSeriesId of 42 is kept. Choosing "9" instead gives null.
    // current is read before the selection is overwritten two lines below, so moving this read
    // later would always match.
    tvShowsScreenLambda101(
        posterEntryTargetSeriesId,
        initialFocusSeriesId.takeIf { current?.id == category.id }
    )
    // Marks which category the pending poster entry belongs to. The show focus callback below
    // clears it once a show actually gains focus.
    tvShowsScreenLambda104(posterEntryCategoryId, category.id)
    tvShowsScreenLambda52(selectedCategory, category)
    tvShowsScreenLambda86(previewSeries, null)
    onCategoryChanged(category.id)
    // posterAreaHasFocus is set to true only by the show focus callback further down, so it stays
    // false here until a show takes focus.
    tvShowsScreenLambda92(posterAreaHasFocus, false)
    // Incrementing this id is the only focus request for the posters; this handler moves no focus
    // itself.
    tvShowsScreenLambda98(posterEntryFocusRequestId, tvShowsScreenLambda97(posterEntryFocusRequestId) + 1)
    onCategoryCommitted()
    onContentFocusEntered()
}

/**
 * Runs when a show gains focus. It settles any restore request, marks the posters as focused and
 * finishes a pending entry before notifying the callbacks.
 */
internal fun tvShowsScreenLambda148Lambda147Lambda146Lambda137Lambda136(
    focusRestoreRequestId: Int,
    posterOnlyMode: Boolean,
    onSeriesFocused: (XtreamSeries) -> Unit,
    onContentFocusEntered: () -> Unit,
    handledBrowseRestoreRequestId: MutableState<Int>,
    posterRestorePending: MutableState<Boolean>,
    posterAreaHasFocus: MutableState<Boolean>,
    posterEntryCategoryId: MutableState<String?>,
    previewSeries: MutableState<XtreamSeries?>,
    show: XtreamSeries
) {
    // Any show gaining focus consumes the current restore request and ends the pending restore,
    // whether or not it is the show being restored.
    tvShowsScreenLambda111(handledBrowseRestoreRequestId, focusRestoreRequestId)
    tvShowsScreenLambda107(posterRestorePending, false)
    tvShowsScreenLambda92(posterAreaHasFocus, true)
    // Clearing posterEntryCategoryId completes the entry started from a category.
    tvShowsScreenLambda104(posterEntryCategoryId, null)
    // In posterOnlyMode the preview is left as it was, neither replaced nor cleared, but
    // onSeriesFocused still fires.
    if (!posterOnlyMode) tvShowsScreenLambda86(previewSeries, show)
    onSeriesFocused(show)
    onContentFocusEntered()
}

/**
 * Consumes the restore request the same way as the callback above, but leaves the focus flags, the
 * preview and the callbacks untouched.
 */
internal fun tvShowsScreenLambda148Lambda147Lambda146Lambda139Lambda138(
    focusRestoreRequestId: Int,
    handledBrowseRestoreRequestId: MutableState<Int>,
    posterRestorePending: MutableState<Boolean>
) {
    tvShowsScreenLambda111(handledBrowseRestoreRequestId, focusRestoreRequestId)
    tvShowsScreenLambda107(posterRestorePending, false)
}
