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

import android.content.Context
import android.view.ViewConfiguration
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// TvShowsScreen helpers: small state accessors and setters for the screen's
// remembered state, the restricted-category check, and the focus, selection and
// restore callbacks built from that state.

internal fun noopOnEmbeddedReturnToCategories() = Unit

internal fun noopOnProviderCategoriesLoaded(it: List<TvBrowseCategory>) = Unit

internal fun noopOnCategoryChanged(it: String) = Unit

internal fun noopOnCategoryFocusEntered() = Unit

internal fun noopOnCategoryLongPress(categoryId: String, categoryName: String, nowHidden: Boolean, forcedKind: String?) = Unit

internal fun noopOnCategoryCommitted() = Unit

internal fun noopOnContentFocusEntered() = Unit

internal fun noopOnSeriesFocused(it: XtreamSeries) = Unit

internal fun noopOnShowNavigationRail() = Unit

internal fun noopOnSeriesSelected(series: XtreamSeries, fromContinueWatching: Boolean, isRestricted: Boolean) = Unit

/**
 * Each getter and setter pair below reads or assigns one MutableState's value and adds no logic,
 * so readers of that state recompose on each assignment.
 */
private fun readCategories(categories: MutableState<List<TvBrowseCategory>>): List<TvBrowseCategory> = categories.value

private fun writeCategories(categories: MutableState<List<TvBrowseCategory>>, list: List<TvBrowseCategory>) {
    categories.value = list
}

private fun readSelectedCategory(selectedCategory: MutableState<TvBrowseCategory?>): TvBrowseCategory? =
    selectedCategory.value

private fun writeSelectedCategory(selectedCategory: MutableState<TvBrowseCategory?>, category: TvBrowseCategory?) {
    selectedCategory.value = category
}

private fun readFocusedCategoryForRestriction(focusedCategoryForRestriction: MutableState<TvBrowseCategory?>): TvBrowseCategory? =
    focusedCategoryForRestriction.value

private fun writeFocusedCategoryForRestriction(focusedCategoryForRestriction: MutableState<TvBrowseCategory?>, category: TvBrowseCategory?) {
    focusedCategoryForRestriction.value = category
}

private fun readUnlockedRestrictedCategoryId(unlockedRestrictedCategoryId: MutableState<String?>): String? =
    unlockedRestrictedCategoryId.value

private fun writeUnlockedRestrictedCategoryId(unlockedRestrictedCategoryId: MutableState<String?>, value: String?) {
    unlockedRestrictedCategoryId.value = value
}

private fun readPendingRestrictedCategoryUnlock(pendingRestrictedCategoryUnlock: MutableState<TvBrowseCategory?>): TvBrowseCategory? =
    pendingRestrictedCategoryUnlock.value

private fun writePendingRestrictedCategoryUnlock(pendingRestrictedCategoryUnlock: MutableState<TvBrowseCategory?>, category: TvBrowseCategory?) {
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

private fun readSeries(series: MutableState<List<XtreamSeries>>): List<XtreamSeries> = series.value

private fun writeSeries(series: MutableState<List<XtreamSeries>>, list: List<XtreamSeries>) {
    series.value = list
}

private fun readSeriesCategoryId(seriesCategoryId: MutableState<String>): String = seriesCategoryId.value

private fun writeSeriesCategoryId(seriesCategoryId: MutableState<String>, value: String) {
    seriesCategoryId.value = value
}

private fun readMyListIds(myListIds: MutableState<Set<Int>>): Set<Int> = myListIds.value

private fun writeMyListIds(myListIds: MutableState<Set<Int>>, set: Set<Int>) {
    myListIds.value = set
}

private fun readMyListSeries(myListSeries: MutableState<List<XtreamSeries>>): List<XtreamSeries> =
    myListSeries.value

private fun writeMyListSeries(myListSeries: MutableState<List<XtreamSeries>>, list: List<XtreamSeries>) {
    myListSeries.value = list
}

private fun readCategoriesLoading(categoriesLoading: MutableState<Boolean>): Boolean =
    categoriesLoading.value

private fun writeCategoriesLoading(categoriesLoading: MutableState<Boolean>, value: Boolean) {
    categoriesLoading.value = value
}

private fun readSeriesLoading(seriesLoading: MutableState<Boolean>): Boolean = seriesLoading.value

private fun writeSeriesLoading(seriesLoading: MutableState<Boolean>, value: Boolean) {
    seriesLoading.value = value
}

private fun readErrorMessage(errorMessage: MutableState<String?>): String? = errorMessage.value

private fun writeErrorMessage(errorMessage: MutableState<String?>, value: String?) {
    errorMessage.value = value
}

private fun readPreviewSeries(previewSeries: MutableState<XtreamSeries?>): XtreamSeries? = previewSeries.value

private fun writePreviewSeries(previewSeries: MutableState<XtreamSeries?>, series: XtreamSeries?) {
    previewSeries.value = series
}

/**
 * The map type is read-only, so an update means building a new map and assigning it through the
 * setter.
 */
private fun readPreviewInfoCache(previewInfoCache: MutableState<Map<Int, TvShowPreviewInfo>>): Map<Int, TvShowPreviewInfo> =
    previewInfoCache.value

private fun writePreviewInfoCache(previewInfoCache: MutableState<Map<Int, TvShowPreviewInfo>>, map: Map<Int, TvShowPreviewInfo>) {
    previewInfoCache.value = map
}

private fun readPosterAreaHasFocus(posterAreaHasFocus: MutableState<Boolean>): Boolean = posterAreaHasFocus.value

private fun writePosterAreaHasFocus(posterAreaHasFocus: MutableState<Boolean>, value: Boolean) {
    posterAreaHasFocus.value = value
}

/**
 * The handlers in this file only ever increase these counters by one, for example from 3 to 4.
 * Each request therefore yields a value different from the last, even when the same target is
 * requested twice.
 */
private fun readCategoryFocusRequestId(categoryFocusRequestId: MutableState<Int>): Int = categoryFocusRequestId.value

private fun writeCategoryFocusRequestId(categoryFocusRequestId: MutableState<Int>, value: Int) {
    categoryFocusRequestId.value = value
}

private fun readPosterEntryFocusRequestId(posterEntryFocusRequestId: MutableState<Int>): Int =
    posterEntryFocusRequestId.value

private fun writePosterEntryFocusRequestId(posterEntryFocusRequestId: MutableState<Int>, value: Int) {
    posterEntryFocusRequestId.value = value
}

private fun readPosterEntryTargetSeriesId(posterEntryTargetSeriesId: MutableState<Int?>): Int? = posterEntryTargetSeriesId.value

private fun writePosterEntryTargetSeriesId(posterEntryTargetSeriesId: MutableState<Int?>, value: Int?) {
    posterEntryTargetSeriesId.value = value
}

private fun readPosterEntryCategoryId(posterEntryCategoryId: MutableState<String?>): String? = posterEntryCategoryId.value

private fun writePosterEntryCategoryId(posterEntryCategoryId: MutableState<String?>, value: String?) {
    posterEntryCategoryId.value = value
}

private fun readPosterRestorePending(posterRestorePending: MutableState<Boolean>): Boolean = posterRestorePending.value

private fun writePosterRestorePending(posterRestorePending: MutableState<Boolean>, value: Boolean) {
    posterRestorePending.value = value
}

/**
 * Written only by the two poster callbacks at the end of this file, each storing the
 * focusRestoreRequestId it was given.
 */
private fun readHandledBrowseRestoreRequestId(handledBrowseRestoreRequestId: MutableState<Int>): Int = handledBrowseRestoreRequestId.value

private fun writeHandledBrowseRestoreRequestId(handledBrowseRestoreRequestId: MutableState<Int>, value: Int) {
    handledBrowseRestoreRequestId.value = value
}

/**
 * Has two outcomes depending on where focus is: from the posters it returns to the category list,
 * and from the category list it opens the navigation rail.
 */
internal fun returnToCategoriesOrShowNavigationRail(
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
    if (readPosterAreaHasFocus(posterAreaHasFocus)) {
        writePosterAreaHasFocus(posterAreaHasFocus, false)
        writePosterEntryCategoryId(posterEntryCategoryId, null)
        writePosterRestorePending(posterRestorePending, false)
        onCategoryFocusEntered()
        val category = readSelectedCategory(selectedCategory)
        // Re-sends the selected category id after focus returns to the list. This is skipped when
        // nothing has been selected yet.
        if (category != null) onCategoryChanged(category.id)
        // The increment, for example from 2 to 3, is the only focus request made here. The
        // category list is never focused directly.
        writeCategoryFocusRequestId(categoryFocusRequestId, readCategoryFocusRequestId(categoryFocusRequestId) + 1)
    } else {
        // No category stays marked unlocked, pending or focused for restriction once focus heads
        // to the rail.
        writeUnlockedRestrictedCategoryId(unlockedRestrictedCategoryId, null)
        writePendingRestrictedCategoryUnlock(pendingRestrictedCategoryUnlock, null)
        writeFocusedCategoryForRestriction(focusedCategoryForRestriction, null)
        onShowNavigationRail()
    }
}

/**
 * Performs the same rail exit as the else branch above, without the poster-focus check. The
 * restriction fields are cleared before onShowNavigationRail runs, so that callback already sees
 * them empty.
 */
internal fun clearRestrictedUnlockAndShowNavigationRail(
    onShowNavigationRail: () -> Unit,
    unlockedRestrictedCategoryId: MutableState<String?>,
    pendingRestrictedCategoryUnlock: MutableState<TvBrowseCategory?>,
    focusedCategoryForRestriction: MutableState<TvBrowseCategory?>
) {
    writeUnlockedRestrictedCategoryId(unlockedRestrictedCategoryId, null)
    writePendingRestrictedCategoryUnlock(pendingRestrictedCategoryUnlock, null)
    writeFocusedCategoryForRestriction(focusedCategoryForRestriction, null)
    onShowNavigationRail()
}

internal fun handleCategoryFocused(
    onCategoryFocusEntered: () -> Unit,
    onCategoryCommitted: () -> Unit,
    onContentFocusEntered: () -> Unit,
    unlockedRestrictedCategoryId: MutableState<String?>,
    focusedCategoryForRestriction: MutableState<TvBrowseCategory?>,
    posterAreaHasFocus: MutableState<Boolean>,
    category: TvBrowseCategory
) {
    onCategoryFocusEntered()
    val unlocked = readUnlockedRestrictedCategoryId(unlockedRestrictedCategoryId)
    // An unlock survives only while focus stays on the category it was recorded for. With "12"
    // unlocked, focusing "15" clears it, while refocusing "12" keeps it. A null value needs no
    // clearing.
    if (unlocked != null && unlocked != category.id) {
        writeUnlockedRestrictedCategoryId(unlockedRestrictedCategoryId, null)
    }
    // Records which category holds focus for the restriction fields. posterAreaHasFocus drops to
    // false because focus is now in the category list.
    writeFocusedCategoryForRestriction(focusedCategoryForRestriction, category)
    writePosterAreaHasFocus(posterAreaHasFocus, false)
    // The commit callback runs before the content-focus callback, the same order used when
    // entering the posters below.
    onCategoryCommitted()
    onContentFocusEntered()
}

internal fun handleRestrictedCategoryUnlockRequested(
    pendingRestrictedCategoryUnlock: MutableState<TvBrowseCategory?>,
    category: TvBrowseCategory
) {
    // Only records the category as awaiting unlock. Selection, focus and the unlocked id are left
    // untouched.
    writePendingRestrictedCategoryUnlock(pendingRestrictedCategoryUnlock, category)
}

/**
 * Selects a category while focus stays in the list. Both poster-entry fields are cleared so no
 * earlier entry target applies, and the preview is emptied before onCategoryChanged reports the
 * new id.
 */
internal fun handleCategorySelected(
    onCategoryChanged: (String) -> Unit,
    posterEntryTargetSeriesId: MutableState<Int?>,
    posterEntryCategoryId: MutableState<String?>,
    selectedCategory: MutableState<TvBrowseCategory?>,
    previewSeries: MutableState<XtreamSeries?>,
    category: TvBrowseCategory
) {
    writePosterEntryTargetSeriesId(posterEntryTargetSeriesId, null)
    writePosterEntryCategoryId(posterEntryCategoryId, null)
    writeSelectedCategory(selectedCategory, category)
    writePreviewSeries(previewSeries, null)
    onCategoryChanged(category.id)
}

internal fun handleCategoryActivated(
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
    val current = readSelectedCategory(selectedCategory)
    // The series target is kept only when the category is already selected. With current id "7"
    // and category "7", an initialFocusSeriesId of 42 is kept. Choosing "9" instead gives null.
    // current is read before the selection is overwritten two lines below, so moving this read
    // later would always match.
    writePosterEntryTargetSeriesId(
        posterEntryTargetSeriesId,
        initialFocusSeriesId.takeIf { current?.id == category.id }
    )
    // Marks which category the pending poster entry belongs to. The show focus callback below
    // clears it once a show actually gains focus.
    writePosterEntryCategoryId(posterEntryCategoryId, category.id)
    writeSelectedCategory(selectedCategory, category)
    writePreviewSeries(previewSeries, null)
    onCategoryChanged(category.id)
    // posterAreaHasFocus is set to true only by the show focus callback further down, so it stays
    // false here until a show takes focus.
    writePosterAreaHasFocus(posterAreaHasFocus, false)
    // Incrementing this id is the only focus request for the posters; this handler moves no focus
    // itself.
    writePosterEntryFocusRequestId(posterEntryFocusRequestId, readPosterEntryFocusRequestId(posterEntryFocusRequestId) + 1)
    onCategoryCommitted()
    onContentFocusEntered()
}

/**
 * Runs when a show gains focus. It settles any restore request, marks the posters as focused and
 * finishes a pending entry before notifying the callbacks.
 */
internal fun handleSeriesFocused(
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
    writeHandledBrowseRestoreRequestId(handledBrowseRestoreRequestId, focusRestoreRequestId)
    writePosterRestorePending(posterRestorePending, false)
    writePosterAreaHasFocus(posterAreaHasFocus, true)
    // Clearing posterEntryCategoryId completes the entry started from a category.
    writePosterEntryCategoryId(posterEntryCategoryId, null)
    // In posterOnlyMode the preview is left as it was, neither replaced nor cleared, but
    // onSeriesFocused still fires.
    if (!posterOnlyMode) writePreviewSeries(previewSeries, show)
    onSeriesFocused(show)
    onContentFocusEntered()
}

/**
 * Consumes the restore request the same way as the callback above, but leaves the focus flags, the
 * preview and the callbacks untouched.
 */
internal fun markPosterRestoreHandled(
    focusRestoreRequestId: Int,
    handledBrowseRestoreRequestId: MutableState<Int>,
    posterRestorePending: MutableState<Boolean>
) {
    writeHandledBrowseRestoreRequestId(handledBrowseRestoreRequestId, focusRestoreRequestId)
    writePosterRestorePending(posterRestorePending, false)
}
/**
 * Clears all poster-area state, then either hands control back to the embedding screen or
 * re-selects the current category and asks for category focus again.
 */
fun handleCategoryFocusEntered(
    myListOnlyMode: Boolean,
    onEmbeddedReturnToCategories: () -> Unit,
    onCategoryFocusEntered: () -> Unit,
    posterRestorePendingState: MutableState<Boolean>,
    posterAreaHasFocusState: MutableState<Boolean>,
    posterEntryCategoryIdState: MutableState<String?>,
    selectedCategoryState: MutableState<TvBrowseCategory?>,
    onCategoryChanged: (String) -> Unit,
    categoryFocusRequestIdState: MutableState<Int>,
) {
    posterRestorePendingState.value = false
    posterAreaHasFocusState.value = false
    posterEntryCategoryIdState.value = null
    // In my-list-only mode no category change is reported and the focus request counter is left
    // unchanged.
    if (myListOnlyMode) {
        onEmbeddedReturnToCategories()
    } else {
        onCategoryFocusEntered()
        // Re-reports the selected category's id so the caller reloads or keeps its content;
        // nothing is reported when no category is selected.
        selectedCategoryState.value?.let { onCategoryChanged(it.id) }
        // The counter only ever grows, so each call produces a new value (3 becomes 4) that
        // observers can treat as a fresh focus request.
        categoryFocusRequestIdState.value += 1
    }
}

fun handleSeriesSelected(
    onSeriesSelected: (XtreamSeries, Boolean, Boolean) -> Unit,
    selectedCategoryState: MutableState<TvBrowseCategory?>,
    restrictedCategoryNames: List<String>,
    series: XtreamSeries,
    fromContinueWatching: Boolean,
) {
    val selectedCategory = selectedCategoryState.value
    // Restriction depends on the selected category, not on the series itself; with no selected
    // category the series counts as unrestricted.
    val isRestricted = if (selectedCategory != null) {
        isRestrictedCategory(restrictedCategoryNames, selectedCategory)
    } else false
    onSeriesSelected(series, fromContinueWatching, isRestricted)
}

fun handleUnlockDismissed(
    pendingRestrictedCategoryUnlockState: MutableState<TvBrowseCategory?>,
    categoryFocusRequestIdState: MutableState<Int>,
) {
    // Dropping the pending unlock and bumping the focus counter sends focus back to the category
    // list.
    pendingRestrictedCategoryUnlockState.value = null
    categoryFocusRequestIdState.value += 1
}

fun handleCategoryCommit(
    category: TvBrowseCategory,
    onCategoryChanged: (String) -> Unit,
    onCategoryCommitted: () -> Unit,
    onContentFocusEntered: () -> Unit,
    pendingRestrictedCategoryUnlockState: MutableState<TvBrowseCategory?>,
    unlockedRestrictedCategoryIdState: MutableState<String?>,
    focusedCategoryForRestrictionState: MutableState<TvBrowseCategory?>,
    selectedCategoryState: MutableState<TvBrowseCategory?>,
    previewSeriesState: MutableState<XtreamSeries?>,
    posterAreaHasFocusState: MutableState<Boolean>,
    categoryFocusRequestIdState: MutableState<Int>,
) {
    pendingRestrictedCategoryUnlockState.value = null
    // The committed category is recorded as unlocked even when it is not restricted, replacing any
    // earlier unlocked id.
    unlockedRestrictedCategoryIdState.value = category.id
    focusedCategoryForRestrictionState.value = category
    selectedCategoryState.value = category
    previewSeriesState.value = null
    onCategoryChanged(category.id)
    posterAreaHasFocusState.value = false
    categoryFocusRequestIdState.value += 1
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

/*
 * Renders a series hero panel in Compose: a cropped backdrop image is layered under two gradients
 * that blend it into the screen background, and a left-aligned text column sits on top. Both
 * inputs are optional. The series decides whether any text is drawn, while the preview info
 * supplies the backdrop, season count, genre, parental guidance, rating, cast, director and plot.
 * Blank fields are dropped instead of leaving empty lines or stray separators. Every font size is
 * multiplied by textScale, and contentWidth limits how wide the text column can grow.
 */
// Draws the hero preview for a series: the backdrop, the darkening gradients,
// the title and the metadata lines.
@Composable
private fun TvShowHeroPreview(
    series: XtreamSeries?,
    info: TvShowPreviewInfo?,
    textScale: Float,
    contentWidth: Dp,
    modifier: Modifier
) {
    // The base background is painted first, so the panel still has a solid fill when there is no
    // backdrop or the image has not loaded yet.
    Box(
        modifier = modifier.background(ShowsBackground),
        contentAlignment = Alignment.TopStart
    ) {
        // A blank URL is turned into null, just like missing info, so no image request is made for
        // an empty string.
        val backdrop = info?.backdropUrl?.ifBlank { null }
        if (backdrop != null) {
            AsyncImage(
                model = backdrop,
                contentDescription = series?.name,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        }

        // Children of a Box draw in declaration order, so this gradient covers the image. It runs
        // from the opaque background at x 0 to transparent at x 1100 pixels. Because endX is a
        // fixed pixel value, on a panel wider than 1100 pixels everything past that point shows
        // the backdrop unshaded.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.horizontalGradient(
                        colors = listOf(
                            ShowsBackground,
                            ShowsBackground.copy(alpha = 0.95f),
                            ShowsBackground.copy(alpha = 0.45f),
                            Color.Transparent
                        ),
                        startX = 0f,
                        endX = 1100f
                    )
                )
        )
        // For a 500 pixel tall panel, the backdrop stays clear down to 310 pixels, is darkened to
        // 68 percent by 440 pixels, and meets the solid background at the bottom edge.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        colorStops = *arrayOf(
                            0f to Color.Transparent,
                            0.62f to Color.Transparent,
                            0.88f to ShowsBackground.copy(alpha = 0.68f),
                            1f to ShowsBackground
                        )
                    )
                )
        )

        // With a null series, only the backdrop and gradients are drawn, even when info is
        // present.
        if (series != null) {
            Column(
                modifier = Modifier
                    .fillMaxHeight()
                    .width(contentWidth)
                    .padding(start = 20.dp, top = 18.dp, end = 14.dp, bottom = 14.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.Start
            ) {
                // Sizes scale linearly with textScale. For example, a textScale of 1.25 turns this
                // 28 into 35 sp.
                Text(
                    text       = vodDisplayTitle(series.name),
                    color      = ShowsPrimaryText,
                    fontSize   = (28 * textScale).sp,
                    fontWeight = FontWeight.Bold,
                    overflow   = TextOverflow.Ellipsis,
                    maxLines   = 2
                )
                Spacer(Modifier.height(8.dp))

                // A null, zero or negative count becomes an empty string, which the filter below
                // then removes. A count of 1 gives "1 Season" and a count of 3 gives "3 Seasons".
                val seasonCountText = info?.seasonCount?.takeIf { it > 0 }?.let {
                    if (it == 1) "1 Season" else "$it Seasons"
                }.orEmpty()
                val genre = browseDisplayGenre(info?.genre.orEmpty())
                val age = info?.parentalGuidance.orEmpty()
                val rating = browseFormatRating(info?.rating.orEmpty())
                // Only non-blank entries are kept, so the separator logic below never puts a
                // bullet next to an empty slot.
                val metaItems = listOfNotNull(
                    seasonCountText.takeIf { it.isNotBlank() },
                    genre.takeIf { it.isNotBlank() },
                    age.takeIf { it.isNotBlank() }
                )

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The rating badge is drawn whether or not any other metadata exists, so it
                    // always starts the row.
                    Box(
                        modifier = Modifier
                            .background(Color(0xFFFFC107), RoundedCornerShape(3.dp))
                            .padding(horizontal = 6.dp, vertical = 1.dp)
                    ) {
                        Text(
                            text = "Rating $rating",
                            color = Color(0xFF171A1D),
                            fontSize = (10 * textScale).sp,
                            fontWeight = FontWeight.Bold,
                            maxLines = 1
                        )
                    }
                    // The bullet between the badge and the first metadata item is added only when
                    // there is at least one item to separate.
                    if (metaItems.isNotEmpty()) {
                        Spacer(Modifier.width(6.dp))
                        Text(
                            text = "•",
                            color = ShowsSecondaryText,
                            fontSize = (11 * textScale).sp,
                            fontWeight = FontWeight.Bold
                        )
                        Spacer(Modifier.width(6.dp))
                    }

                    metaItems.forEachIndexed { index, item ->
                        Text(
                            text = item,
                            color = ShowsPrimaryText,
                            fontSize = (12 * textScale).sp,
                            fontWeight = FontWeight.SemiBold,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1
                        )
                        // Bullets go between items, never after the last one. Three items produce
                        // two inner bullets, plus the leading bullet after the badge.
                        if (index < metaItems.lastIndex) {
                            Spacer(Modifier.width(6.dp))
                            Text(
                                text = "•",
                                color = ShowsSecondaryText,
                                fontSize = (11 * textScale).sp,
                                fontWeight = FontWeight.Bold
                            )
                            Spacer(Modifier.width(6.dp))
                        }
                    }
                }

                // Each optional line puts its spacer inside the let block, so a missing cast,
                // director or plot leaves no extra vertical gap.
                info?.cast?.ifBlank { null }?.let {
                    Spacer(Modifier.height(7.dp))
                    Text(
                        text = "Cast:  $it",
                        color = ShowsPrimaryText,
                        fontSize = (11 * textScale).sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                }
                info?.director?.ifBlank { null }?.let {
                    Spacer(Modifier.height(3.dp))
                    Text(
                        text = "Director:  $it",
                        color = ShowsPrimaryText,
                        fontSize = (11 * textScale).sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                }
                // The plot is limited to five lines and ends with an ellipsis. Its line height
                // scales with textScale just like its font size, so the text keeps the same
                // proportions at any scale.
                info?.plot?.ifBlank { null }?.let {
                    Spacer(Modifier.height(8.dp))
                    Text(
                        text = it,
                        color = ShowsPrimaryText.copy(alpha = 0.94f),
                        fontSize = (12 * textScale).sp,
                        lineHeight = (15f * textScale).sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 5
                    )
                }
            }
        }
    }
}

/*
 * Renders the TV show category side panel: a title, then a spinner while loading or a lazy list of
 * category cards. Up and Down keys move focus card to card by scrolling the list and calling the
 * card's FocusRequester, and Left hands control back to the caller. When a card gains focus, its
 * id drives two effects: one centres it in the list, and one reports it as selected after a short
 * pause. Three further effects put focus back on the selected category, once for auto focus and
 * again whenever either request counter changes to a positive value.
 */
@Composable
private fun TvShowCategoriesPanel(
    listState: LazyListState,
    categories: List<TvBrowseCategory>,
    panelWidth: Dp,
    textScale: Float,
    selectedCategory: TvBrowseCategory?,
    isLoading: Boolean,
    allowAutoFocus: Boolean,
    focusRequestId: Int,
    externalFocusRequestId: Int,
    interactionEnabled: Boolean,
    touchBackEnabled: Boolean,
    onTouchBack: () -> Unit,
    onCategoryLeft: () -> Unit,
    isCategoryRestricted: (TvBrowseCategory) -> Boolean,
    unlockedRestrictedCategoryId: String?,
    onCategoryLongPress: (String, String, Boolean, String?) -> Unit,
    onCategoryFocused: (TvBrowseCategory) -> Unit,
    onRestrictedCategoryUnlockRequested: (TvBrowseCategory) -> Unit,
    onCategorySelected: (TvBrowseCategory) -> Unit,
    onCategoryActivated: (TvBrowseCategory) -> Unit
) {
    // One FocusRequester per category id, rebuilt whenever the category list changes; if two
    // categories share an id, associate keeps only the later one's requester.
    val categoryFocusRequesters = remember(categories) { categories.associate { it.id to FocusRequester() } }
    // Keyed on categories, so a new list resets this flag and allows one more automatic focus
    // restore.
    var initialCategoryFocusHandled by remember(categories) { mutableStateOf(false) }
    val focusedCategoryIdState = remember(categories) { mutableStateOf<String?>(null) }
    var focusedCategoryId by focusedCategoryIdState
    val categoryFocusScope = rememberCoroutineScope()

    // An out-of-range index gives null and does nothing, so Up on the first card (-1) or Down on
    // the last (size) leaves focus where it is. Scrolling first brings the item into composition
    // so its requester is attached; runCatching drops a requestFocus that still fails.
    val requestCategoryFocusAt: (Int) -> Unit = remember(
        interactionEnabled,
        categories,
        categoryFocusRequesters,
        listState,
        categoryFocusScope
    ) {
        { index ->
            val category = categories.getOrNull(index)
            if (interactionEnabled && category != null) {
                categoryFocusScope.launch {
                    listState.scrollToItem(index)
                    runCatching { categoryFocusRequesters[category.id]?.requestFocus() }
                }
            }
        }
    }

    // Not keyed on categories, so a reloaded list does not re-centre the category that was already
    // centred.
    var lastCenteredCategoryId by remember { mutableStateOf<String?>(null) }
    // Centre the newly focused category in the visible part of the list.
    LaunchedEffect(focusedCategoryId) {
        val id = focusedCategoryId ?: return@LaunchedEffect
        // No centring in touch mode, and none when the same id is focused again.
        if (touchBackEnabled || id == lastCenteredCategoryId) return@LaunchedEffect
        lastCenteredCategoryId = id
        val targetIndex = categories.indexOfFirst { it.id == id }
        if (targetIndex >= 0) {
            val layoutInfo = listState.layoutInfo
            // coerceAtLeast(1) keeps the height positive before the list has been laid out.
            val viewportHeight = (layoutInfo.viewportEndOffset - layoutInfo.viewportStartOffset).coerceAtLeast(1)
            val itemInfo = layoutInfo.visibleItemsInfo.firstOrNull { it.index == targetIndex }
            // Falls back to 40 px when the target item is not currently visible.
            val itemHeight = itemInfo?.size ?: 40
            // Example: a viewport of 600 and an item of 52 give -274, which puts the item's top
            // 274 px down and its middle at 300, the viewport centre.
            val centerOffset = -((viewportHeight - itemHeight) / 2)
            runCatching { listState.animateScrollToItem(targetIndex, centerOffset) }
        }
    }

    // Select the focused category once focus has stayed on it for 150 ms; restricted categories stay unselected until unlocked.
    LaunchedEffect(focusedCategoryId, categories, selectedCategory?.id) {
        val focusedId = focusedCategoryId ?: return@LaunchedEffect
        // An already selected category needs no callback.
        if (focusedId == selectedCategory?.id) return@LaunchedEffect

        // Focusing another card within 150 ms changes the key and cancels this wait, so fast
        // scrolling selects only where focus comes to rest.
        kotlinx.coroutines.delay(150)
        // The category is looked up again after the wait, and the effect ends if it is no longer
        // present.
        val focusedCategory = categories.firstOrNull { it.id == focusedId } ?: return@LaunchedEffect
        if (isCategoryRestricted(focusedCategory) && unlockedRestrictedCategoryId != focusedCategory.id) return@LaunchedEffect
        onCategorySelected(focusedCategory)
    }

    // Move focus to the selected category once, when auto focus is allowed.
    LaunchedEffect(allowAutoFocus, categories, selectedCategory?.id) {
        if (interactionEnabled && allowAutoFocus && !initialCategoryFocusHandled && categories.isNotEmpty() && selectedCategory != null) {
            // The flag takes the helper's Boolean result, so a failed restore leaves it false and
            // lets a later key change try again.
            initialCategoryFocusHandled = restoreSelectedCategoryFocus(touchBackEnabled, selectedCategory, categories, listState, categoryFocusRequesters)
        }
    }

    // The counter acts as a trigger: any change to a positive value restores focus once, and 0
    // means no request.
    LaunchedEffect(focusRequestId) {
        if (interactionEnabled && focusRequestId > 0) {
            restoreSelectedCategoryFocus(touchBackEnabled, selectedCategory, categories, listState, categoryFocusRequesters)
        }
    }

    // Same restore as above, driven by a second counter so two sources can request focus
    // independently.
    LaunchedEffect(externalFocusRequestId) {
        if (interactionEnabled && externalFocusRequestId > 0) {
            restoreSelectedCategoryFocus(touchBackEnabled, selectedCategory, categories, listState, categoryFocusRequesters)
        }
    }

    Column(
        modifier =
            Modifier
            .width(panelWidth)
            .fillMaxHeight()
            .background(ShowsSidePanel)
            .padding(horizontal = 12.dp, vertical = 20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        TouchBackTitle(
            title = "TV Shows",
            color = ShowsPrimaryText,
            enabled = touchBackEnabled,
            onBack = onTouchBack
        )
        Spacer(modifier = Modifier.height(18.dp))

        // While loading no cards exist, so focus requests made in this state find no attached
        // requester.
        if (isLoading) {
            CircularProgressIndicator(
                modifier = Modifier.align(Alignment.CenterHorizontally),
                color = ShowsOrange
            )
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                state = listState
            ) {
                // Keying items by id keeps each card's state and requester tied to its category
                // when the list is reordered.
                itemsIndexed(categories, key = { _, category -> category.id }) { index, category ->
                    val categorySelected = selectedCategory?.id == category.id
                    val categoryRestricted = isCategoryRestricted(category)
                    // The highlight follows the selected category, not the focused one. Focus only
                    // records the focused id, and the effects above then centre it and select it.
                    TvShowCategoryItem(
                        category,
                        textScale,
                        categorySelected,
                        categoryFocusRequesters[category.id],
                        interactionEnabled,
                        categoryRestricted,
                        true,
                        CategoryLongPressAction(categories, onCategoryLongPress, category),
                        CategoryFocusedAction(category, onCategoryFocused, focusedCategoryIdState),
                        ClearCategoryFocusAction(category, focusedCategoryIdState),
                        FocusPreviousCategoryAction(categories, requestCategoryFocusAt, category),
                        FocusNextCategoryAction(categories, requestCategoryFocusAt, category),
                        ActivateCategoryAction(
                            isCategoryRestricted,
                            category,
                            unlockedRestrictedCategoryId,
                            onCategoryActivated,
                            focusedCategoryIdState
                        ),
                        onCategoryLeft,
                        ActivateOrUnlockCategoryAction(
                            isCategoryRestricted,
                            category,
                            unlockedRestrictedCategoryId,
                            onRestrictedCategoryUnlockRequested,
                            onCategoryActivated,
                            focusedCategoryIdState
                        )
                    )
                    // The gap between cards scales with the text, so 6 dp at a scale of 1.5
                    // becomes 9 dp.
                    Spacer(modifier = Modifier.height(6.dp * textScale))
                }
            }
        }
    }

}

/*
 * Builds the D-pad driven category column of a TV browse screen and moves focus between its rows.
 * addCategoryItems emits one text row per category and records the focused row's id in a shared
 * MutableState, which also drives its bold style. Up and Down keys go to a requestCategoryFocusAt
 * callback, meant to reach the CoroutineScope helper, which scrolls the lazy list when needed and
 * retries focus over several frames. restoreSelectedCategoryFocus brings the selected category
 * back on screen and focuses it. The small read and write helpers are the only access to the
 * shared focus flags.
 */
private fun readInitialCategoryFocusHandled(
    state: MutableState<Boolean>
): Boolean = state.value

private fun writeInitialCategoryFocusHandled(
    state: MutableState<Boolean>,
    value: Boolean
) {
    state.value = value
}

private fun readFocusedCategoryId(
    state: MutableState<String?>
): String? = state.value

private fun writeFocusedCategoryId(
    state: MutableState<String?>,
    value: String?
) {
    state.value = value
}

private fun readLastCenteredCategoryId(
    state: MutableState<String?>
): String? = state.value

private fun writeLastCenteredCategoryId(
    state: MutableState<String?>,
    value: String?
) {
    state.value = value
}

// Focuses the category at targetIndex directly when its row is on screen; otherwise scrolls to it first.
private fun CoroutineScope.requestCategoryFocusAt(
    targetIndex: Int,
    enabled: Boolean,
    categories: List<TvBrowseCategory>,
    categoryRequesters: Map<String, FocusRequester>,
    listState: LazyListState
) {
    // Out-of-range targets are dropped here, such as -1 from Up on the first row or
    // categories.size from Down on the last.
    if (!enabled || targetIndex !in categories.indices) return
    val targetCategoryId = categories[targetIndex].id
    val requester = categoryRequesters[targetCategoryId]
    // Visibility comes from the last layout pass, so a row that has not yet been laid out takes
    // the scroll path.
    val itemVisible = listState.layoutInfo.visibleItemsInfo.any { it.index == targetIndex }

    if (itemVisible) {
        // requestFocus throws when the requester is not attached to a composed node, so both a
        // failure and an exception count as false.
        val directFocused = runCatching {
            requester?.requestFocus() == true
        }.getOrDefault(false)
        if (!directFocused) {
            launch {
                // A visible row may still be mid-layout, so up to three later frames each get one
                // more attempt, stopping at the first success.
                repeat(3) {
                    withFrameNanos { }
                    if (requester != null && runCatching { requester.requestFocus() == true }.getOrDefault(false)) {
                        return@launch
                    }
                }
            }
        }
        return
    }

    launch {
        // After the jump, the target row is composed only on a later frame, so each focus attempt
        // waits for a frame first.
        listState.scrollToItem(targetIndex)
        var focused = false
        repeat(5) {
            withFrameNanos { }
            if (requester != null) {
                focused = runCatching {
                    requester.requestFocus() == true
                }.getOrDefault(false)
            }
            if (focused) return@launch
        }
        // With these two extra rounds the target gets up to seven attempts, one per frame; after
        // that the coroutine ends without focusing anything.
        repeat(2) {
            withFrameNanos { }
            if (requester != null && runCatching { requester.requestFocus() == true }.getOrDefault(false)) {
                return@launch
            }
        }
    }
}

private suspend fun restoreSelectedCategoryFocus(
    enabled: Boolean,
    selectedCategory: TvBrowseCategory?,
    categories: List<TvBrowseCategory>,
    listState: LazyListState,
    categoryRequesters: Map<String, FocusRequester>
): Boolean {
    // When enabled is true, nothing is scrolled or focused and the result is true. A false result
    // means there is no selection or the selected id is no longer in categories.
    if (enabled) return true
    val selectedId = selectedCategory?.id ?: return false
    val selectedIndex = categories.indexOfFirst { it.id == selectedId }
    if (selectedIndex < 0) return false

    // Only scroll when the selected row is not already on screen.
    if (listState.layoutInfo.visibleItemsInfo.none { it.index == selectedIndex }) {
        listState.scrollToItem(selectedIndex)
    }
    val requester = categoryRequesters[selectedId]
    // The outcome is whatever requestTvShowFocusReliably reports for this requester, which is null
    // when the map lacks the selected id.
    return requestTvShowFocusReliably(requester)
}

@OptIn(ExperimentalFoundationApi::class)
private fun LazyListScope.addCategoryItems(
    categories: List<TvBrowseCategory>,
    textScale: Float,
    selectedCategory: TvBrowseCategory?,
    categoryRequesters: Map<String, FocusRequester>,
    enabled: Boolean,
    isCategoryRestricted: (TvBrowseCategory) -> Boolean,
    onCategoryLongPress: (TvBrowseCategory, Int, Boolean, Boolean) -> Unit,
    focusedCategoryIdState: MutableState<String?>,
    onCategoryFocused: (TvBrowseCategory) -> Unit,
    requestCategoryFocusAt: (Int) -> Unit,
    unlockedRestrictedCategoryId: String?,
    onCategoryActivated: (TvBrowseCategory) -> Unit,
    onCategoryLeft: () -> Unit,
    onRestrictedCategoryUnlockRequested: (TvBrowseCategory) -> Unit
) {
    // Keys are category ids, so they must be unique, because the lazy list rejects duplicate keys.
    items(
        items = categories,
        key = { category -> category.id }
    ) { category ->
        val index = categories.indexOf(category)
        val restricted = isCategoryRestricted(category)
        // A category counts as unlocked only when it is restricted and its id matches
        // unlockedRestrictedCategoryId, so at most one category is unlocked at a time.
        val unlocked = restricted && category.id == unlockedRestrictedCategoryId
        val selected = category.id == selectedCategory?.id
        // Bold marks either the selected row or the focused row, so two rows can be bold while
        // focus is away from the selection.
        val categoryHasFocus = category.id == readFocusedCategoryId(focusedCategoryIdState)
        val requester = categoryRequesters[category.id]
        BasicText(
            text = category.name,
            style = TextStyle(
                fontSize = 16.sp * textScale,
                fontWeight = if (selected || categoryHasFocus) FontWeight.Bold else FontWeight.Normal
            ),
            modifier = Modifier
                .fillParentMaxWidth()
                .then(if (requester != null) Modifier.focusRequester(requester) else Modifier)
                .onFocusChanged { state ->
                    if (state.isFocused) {
                        // Losing focus clears nothing here, so the stored id stays until another
                        // row gains focus.
                        writeFocusedCategoryId(focusedCategoryIdState, category.id)
                        onCategoryFocused(category)
                    }
                }
                .onPreviewKeyEvent { event ->
                    if (!enabled || event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                    // Only KeyDown events act, so one press moves focus once. Up and Down are
                    // consumed even at the list ends, where requestCategoryFocusAt ignores the
                    // out-of-range index, so focus stays on the edge row.
                    when (event.key) {
                        Key.DirectionLeft -> {
                            onCategoryLeft()
                            true
                        }

                        Key.DirectionUp -> {
                            requestCategoryFocusAt(index - 1)
                            true
                        }

                        Key.DirectionDown -> {
                            requestCategoryFocusAt(index + 1)
                            true
                        }

                        else -> false
                    }
                }
                .combinedClickable(
                    enabled = enabled,
                    onLongClick = {
                        onCategoryLongPress(category, index, restricted, unlocked)
                    },
                    onClick = {
                        // Locked categories ask for an unlock before opening.
                        if (restricted && !unlocked) {
                            onRestrictedCategoryUnlockRequested(category)
                        } else {
                            onCategoryActivated(category)
                        }
                    }
                )
        )
    }
}

/*
 * Shows a grid of series posters and steers D-pad focus onto the right poster, with small helpers
 * for the state of a category entry's focus and long press. TvShowPosterGrid keeps its focus
 * bookkeeping in remembered states and runs four LaunchedEffects: entry focus, explicit restore,
 * pending focus moves, and a one-time initial restore. Each effect aligns the target poster's row
 * and asks its FocusRequester for focus. On a touch device every effect only calls
 * onRestoreFocusHandled and stops. Drawing and key handling go to tvShowPosterGridContent inside
 * PosterGridViewport.
 */
/**
 * The accessors here only read or write the value of the MutableState they are given, so callers
 * share state through the passed holders.
 */
private fun isCategoryFocused(focused: MutableState<Boolean>): Boolean =
    focused.value

private fun setCategoryFocused(focused: MutableState<Boolean>, value: Boolean) {
    focused.value = value
}

private fun getLongPressJob(longPressJob: MutableState<Job?>): Job? =
    longPressJob.value

private fun setLongPressJob(longPressJob: MutableState<Job?>, value: Job?) {
    longPressJob.value = value
}

private fun isLongPressTriggered(longPressTriggered: MutableState<Boolean>): Boolean =
    longPressTriggered.value

private fun setLongPressTriggered(longPressTriggered: MutableState<Boolean>, value: Boolean) {
    longPressTriggered.value = value
}

private fun onCategoryFocusChanged(
    interactionEnabled: Boolean,
    onFocused: () -> Unit,
    onBlurred: () -> Unit,
    focused: MutableState<Boolean>,
    longPressJob: MutableState<Job?>,
    longPressTriggered: MutableState<Boolean>,
    state: FocusState
) {
    // The focused flag follows the FocusState every time, even when interaction is disabled; only
    // the callbacks depend on interactionEnabled.
    setCategoryFocused(focused, state.isFocused)
    // Gaining focus while interaction is disabled records the flag but does not call onFocused.
    if (state.isFocused && interactionEnabled) onFocused()
    else if (!state.isFocused) {
        // Losing focus aborts any pending long press.
        getLongPressJob(longPressJob)?.cancel()
        // Clearing the job and the triggered flag means the next focus starts with no long press
        // in progress.
        setLongPressJob(longPressJob, null)
        setLongPressTriggered(longPressTriggered, false)
        onBlurred()
    }
}

@Composable
private fun TvShowPosterGrid(
    gridState: LazyGridState,
    series: List<XtreamSeries>,
    initialFocusSeriesId: Int?,
    entryFocusRequestId: Int,
    entryFocusSeriesId: Int?,
    restoreFocusRequestId: Int,
    showContinueProgress: Boolean,
    posterOnlyMode: Boolean,
    headerTitle: String,
    headerCount: Int,
    interactionEnabled: Boolean,
    onPosterFocused: (XtreamSeries) -> Unit,
    onRestoreFocusHandled: () -> Unit,
    onReturnToCategories: () -> Unit,
    onSeriesSelected: (XtreamSeries, Boolean) -> Unit
) {
    val context = LocalContext.current
    // Keyed on context, so the device check runs once per context instead of on every
    // recomposition.
    val touchDevice = remember(context) { isTouchPlaybackDevice(context) }
    val lastTouchedSeriesId = remember(series) { mutableStateOf<Int?>(null) }
    // Starts on the poster whose seriesId matches initialFocusSeriesId; an id that is null or
    // missing falls back to 0, so id 42 at position 3 gives 3 and an unknown id gives 0.
    val currentPosterIndex = remember(series, initialFocusSeriesId) {
        mutableStateOf(
            initialFocusSeriesId
                ?.let { id -> series.indexOfFirst { it.seriesId == id }.takeIf { it >= 0 } }
                ?: 0
        )
    }
    // Requesters are looked up by poster index, so the map is rebuilt whenever series changes and
    // indices from an older list are not reused.
    val posterFocusRequesters = remember(series) { mutableMapOf<Int, FocusRequester>() }
    // Both handled ids are remembered without keys, so they persist across series changes; a
    // request id is honoured only if it is positive and differs from the last one recorded.
    val handledRestoreFocusRequestId = remember { mutableStateOf(0) }
    val handledEntryFocusRequestId = remember { mutableStateOf(0) }

    LaunchedEffect(entryFocusRequestId, entryFocusSeriesId, series, interactionEnabled) {
        if (touchDevice) {
            onRestoreFocusHandled()
            return@LaunchedEffect
        }
        // A request id already handled or not positive is skipped, so repeated recompositions do
        // not keep stealing focus.
        if (!interactionEnabled || entryFocusRequestId <= 0 || entryFocusRequestId == readHandledEntryFocusRequestId(handledEntryFocusRequestId) || series.isEmpty()) return@LaunchedEffect
        val index = entryFocusSeriesId
            ?.let { id -> series.indexOfFirst { it.seriesId == id }.takeIf { it >= 0 } }
            ?: 0
        // Aligning the row before requesting focus is needed because the poster must be composed
        // for its requester to take focus. For example, index 7 with 5 columns aligns the row
        // holding that poster.
        gridState.alignPosterRow(index, columns = 5)
        val acquired = requestTvShowFocusReliably(posterFocusRequester(posterFocusRequesters, index))
        // The id is recorded only when focus was really acquired, so a failed attempt is tried
        // again when any key changes.
        if (acquired) writeHandledEntryFocusRequestId(handledEntryFocusRequestId, entryFocusRequestId)
    }

    LaunchedEffect(restoreFocusRequestId, initialFocusSeriesId, series, interactionEnabled) {
        if (touchDevice) {
            onRestoreFocusHandled()
            return@LaunchedEffect
        }
        // An explicit restore needs a positive, new request id and a target series id. Unlike
        // entry focus, it reports completion through onRestoreFocusHandled.
        if (!interactionEnabled || restoreFocusRequestId <= 0 || restoreFocusRequestId == readHandledRestoreFocusRequestId(handledRestoreFocusRequestId) || initialFocusSeriesId == null || series.isEmpty()) return@LaunchedEffect
        val index = series.indexOfFirst { it.seriesId == initialFocusSeriesId }.takeIf { it >= 0 } ?: 0
        if (index < 0) return@LaunchedEffect
        gridState.alignPosterRow(index, columns = 5)
        val acquired = requestTvShowFocusReliably(posterFocusRequester(posterFocusRequesters, index))
        if (acquired) {
            writeHandledRestoreFocusRequestId(handledRestoreFocusRequestId, restoreFocusRequestId)
            onRestoreFocusHandled()
        }
    }

    // Reset when series or initialFocusSeriesId changes, so a new list or target allows one fresh
    // initial restore.
    val restoreDone = remember(series, initialFocusSeriesId) { mutableStateOf(false) }
    val pendingFocusIndex = remember(series) { mutableStateOf<Int?>(null) }

    // Keyed on the pending index value, so setting a new index restarts this effect and moves
    // focus there.
    LaunchedEffect(readPendingFocusIndex(pendingFocusIndex), series, interactionEnabled) {
        if (touchDevice) {
            onRestoreFocusHandled()
            return@LaunchedEffect
        }
        if (!interactionEnabled) return@LaunchedEffect
        val pendingIndex = readPendingFocusIndex(pendingFocusIndex) ?: return@LaunchedEffect
        // An out-of-range index is dropped rather than retried, so a stale request cannot stick
        // around.
        if (pendingIndex < 0 || pendingIndex >= series.size) {
            writePendingFocusIndex(pendingFocusIndex, null)
            return@LaunchedEffect
        }
        // This move animates the scroll, unlike the restore paths.
        gridState.alignPosterRow(pendingIndex, columns = 5, navigating = true)
        requestTvShowFocusReliably(posterFocusRequester(posterFocusRequesters, pendingIndex))
        // Cleared after the attempt even if focus was not acquired, so the same index can be set
        // again later and still restart the effect.
        writePendingFocusIndex(pendingFocusIndex, null)
    }

    LaunchedEffect(series, initialFocusSeriesId, interactionEnabled) {
        if (touchDevice) {
            onRestoreFocusHandled()
            return@LaunchedEffect
        }
        // This path only runs when no explicit restore request exists and no earlier initial
        // restore succeeded.
        if (!interactionEnabled || restoreFocusRequestId > 0 || readRestoreDone(restoreDone) || initialFocusSeriesId == null) return@LaunchedEffect
        val index = series.indexOfFirst { it.seriesId == initialFocusSeriesId }.takeIf { it >= 0 } ?: return@LaunchedEffect
        gridState.alignPosterRow(index, columns = 5)
        // restoreDone takes the result of the focus request, so a failed attempt leaves it false
        // and another try follows when a key changes.
        writeRestoreDone(restoreDone, requestTvShowFocusReliably(posterFocusRequester(posterFocusRequesters, index)))
    }

    // Remembered on its inputs, so the content gets a stable lambda until one of them changes.
    // pendingFocusIndex is handed in so the effect keyed on its value can react when it is set.
    val requestPosterFocus: (Int) -> Unit = remember(interactionEnabled, series, gridState, posterFocusRequesters, pendingFocusIndex) {
        { index ->
            tryFocusPosterAt(
                interactionEnabled = interactionEnabled,
                series = series,
                gridState = gridState,
                posterFocusRequesters = posterFocusRequesters,
                pendingFocusIndex = pendingFocusIndex,
                targetIndex = index
            )
        }
    }
    PosterGridViewport(
        modifier = Modifier
            .fillMaxSize()
            .padding(start = 12.dp, top = 0.dp, end = 12.dp, bottom = 12.dp)
            .clipToBounds()
    ) {
        // scope = this hands the viewport's receiver scope to the content builder.
        tvShowPosterGridViewport(
            touchDevice = touchDevice,
            posterOnlyMode = posterOnlyMode,
            gridState = gridState,
            series = series,
            showContinueProgress = showContinueProgress,
            posterFocusRequesters = posterFocusRequesters,
            interactionEnabled = interactionEnabled,
            currentPosterIndex = currentPosterIndex,
            onPosterFocused = onPosterFocused,
            requestPosterFocus = requestPosterFocus,
            onReturnToCategories = onReturnToCategories,
            lastTouchedSeriesId = lastTouchedSeriesId,
            onSeriesSelected = onSeriesSelected,
            headerTitle = headerTitle,
            headerCount = headerCount
        )
    }
}

/*
 * Supports a TV poster grid by tracking poster availability, estimating whether the grid
 * overflows, and steering focus to posters. Focus bookkeeping lives in `MutableState` values
 * reached through small read/write helpers. `tryFocusPosterAt` either focuses a poster at once or
 * records it in `pendingFocusIndex` so focus can be applied later. Focus requesters are created
 * lazily per index and kept in the entry runtime state maps.
 */
@Stable
private class PosterAvailabilityCache(
    private val capacity: Int = 96,
) {
    /**
     * Access order is on, so every get or put moves a key to the end and the first entry is always
     * the least recently used.
     */
    private val availabilityByKey = LinkedHashMap<String, Boolean>(capacity, 0.75f, true)

    fun get(key: String): Boolean? = availabilityByKey[key]

    fun put(key: String, isAvailable: Boolean) {
        availabilityByKey[key] = isAvailable
        // Evicts from the front until the size fits; with capacity 96, the 97th distinct key drops
        // the least recently touched one.
        while (availabilityByKey.size > capacity) {
            val oldestKey = availabilityByKey.entries.firstOrNull()?.key ?: break
            availabilityByKey.remove(oldestKey)
        }
    }
}

private fun hasVerticalPosterOverflow(
    gridState: LazyGridState?,
    series: List<org.json.JSONObject>
): Boolean {
    // Without a grid state there is no layout to measure, so more than six series counts as
    // overflow.
    val layoutInfo = gridState?.layoutInfo ?: return series.size > 6
    val visibleItems = layoutInfo.visibleItemsInfo
    if (visibleItems.isEmpty()) return false

    // Bottom edge in pixels of item 0, or null when item 0 is not laid out.
    val firstVisibleBottom = visibleItems.firstOrNull { it.index == 0 }?.let { firstVisible ->
        firstVisible.offset.y + firstVisible.size.height
    }

    // When item 0 has scrolled away, overflow means the lowest visible item reaches past the
    // viewport end.
    if (firstVisibleBottom == null) {
        val lastVisibleBottom = visibleItems.maxOfOrNull { it.offset.y + it.size.height } ?: return false
        return lastVisibleBottom > layoutInfo.viewportEndOffset
    }

    // Treats the space below item 0, plus 8, as a row height; for viewport end 1000 and bottom 300
    // this gives 708.
    val estimatedRowHeight = (layoutInfo.viewportEndOffset - firstVisibleBottom + 8).coerceAtLeast(0)
    if (estimatedRowHeight <= 0) return series.size > 6

    // Continuing the example, ceil((1000 + 708) / (300 + 708)) = ceil(1.69) = 2 items per column.
    val estimatedItemsPerColumn = kotlin.math.ceil(
        (layoutInfo.viewportEndOffset + estimatedRowHeight).toDouble() /
            (firstVisibleBottom + estimatedRowHeight).toDouble()
    ).toInt().coerceAtLeast(1)
    // Uses at least the highest visible index + 1, in case the total count is lower.
    val totalSlots = layoutInfo.totalItemsCount.coerceAtLeast(layoutInfo.visibleItemsInfo.maxOfOrNull { it.index + 1 } ?: 0)
    // Ceiling division: 13 slots at 2 per column gives 7 columns, which is compared against
    // `POSTER_GRID_COLUMNS`.
    return ((totalSlots + estimatedItemsPerColumn - 1) / estimatedItemsPerColumn) > TV_SHOW_POSTER_COLUMNS
}

private fun readLastTouchedSeriesId(state: MutableState<Int?>): Int? = state.value

private fun writeLastTouchedSeriesId(state: MutableState<Int?>, value: Int?) {
    state.value = value
}

private fun readCurrentPosterIndex(state: MutableState<Int>): Int = state.value

private fun writeCurrentPosterIndex(state: MutableState<Int>, value: Int) {
    state.value = value
}

/**
 * `getOrPut` makes each index keep the same requester across calls.
 */
private fun posterFocusRequester(
    posterFocusRequesters: MutableMap<Int, FocusRequester>,
    index: Int,
) = posterFocusRequesters.getOrPut(index) { FocusRequester() }

private fun readHandledRestoreFocusRequestId(state: MutableState<Int>): Int = state.value

private fun writeHandledRestoreFocusRequestId(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun readHandledEntryFocusRequestId(state: MutableState<Int>): Int = state.value

private fun writeHandledEntryFocusRequestId(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun readRestoreDone(state: MutableState<Boolean>): Boolean = state.value

private fun writeRestoreDone(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readPendingFocusIndex(state: MutableState<Int?>): Int? = state.value

private fun writePendingFocusIndex(state: MutableState<Int?>, value: Int?) {
    state.value = value
}

// Focuses the poster right away when it is fully on screen; otherwise remembers it so focus can follow after scrolling.
private fun tryFocusPosterAt(
    interactionEnabled: Boolean,
    series: List<XtreamSeries>,
    gridState: LazyGridState,
    posterFocusRequesters: MutableMap<Int, FocusRequester>,
    pendingFocusIndex: MutableState<Int?>,
    targetIndex: Int,
) {
    // A disabled or out-of-range target is ignored and leaves any pending index unchanged.
    if (!interactionEnabled || targetIndex !in series.indices) return
    val layoutInfo = gridState.layoutInfo
    val targetVisible = layoutInfo.visibleItemsInfo.firstOrNull { it.index == targetIndex }
    val fullyVisible = targetVisible != null &&
        targetVisible.offset.y >= layoutInfo.viewportStartOffset &&
        (targetVisible.offset.y + targetVisible.size.height) <= layoutInfo.viewportEndOffset
    if (!fullyVisible || gridState.needsPosterRowScroll(targetIndex, 5)) {
        pendingFocusIndex.value = targetIndex
        return
    }
    // A thrown `requestFocus` is treated as a refusal, so the target is kept pending.
    val requested = runCatching { posterFocusRequester(posterFocusRequesters, targetIndex).requestFocus() }.getOrDefault(false)
    if (!requested) {
        pendingFocusIndex.value = targetIndex
    }
}


private class TvShowsEntryRuntimeState {
    /**
     * Snapshot maps let composition observe requesters being added.
     */
    val posterFocusRequesters = androidx.compose.runtime.snapshots.SnapshotStateMap<Int, FocusRequester>()
    val showRowFocusRequesters = androidx.compose.runtime.snapshots.SnapshotStateMap<String, FocusRequester>()
}

/*
 * Lays out a five-column grid of TV show posters that fills the space given by a
 * BoxWithConstraints, with an optional title and position header in poster-only mode. Sizes come
 * from posterGridDimensions, which is given the width and height left after padding and the
 * header. Focus, d-pad keys and clicks on each poster are passed back through the callbacks. The
 * caller's shared state, currentPosterIndex and lastTouchedSeriesId, is read and written here.
 */
@Composable
private fun BoxWithConstraintsScope.tvShowPosterGridViewport(
    series: List<XtreamSeries>,
    gridState: LazyGridState,
    showContinueProgress: Boolean,
    touchDevice: Boolean,
    posterOnlyMode: Boolean,
    posterFocusRequesters: MutableMap<Int, FocusRequester>,
    interactionEnabled: Boolean,
    currentPosterIndex: MutableState<Int>,
    onPosterFocused: (XtreamSeries) -> Unit,
    requestPosterFocus: (Int) -> Unit,
    onReturnToCategories: () -> Unit,
    lastTouchedSeriesId: MutableState<Int?>,
    onSeriesSelected: (XtreamSeries, Boolean) -> Unit,
    headerTitle: String,
    headerCount: Int
) {
    // The header is taller on touch devices, 74dp against 58dp, to make room for its 36dp row.
    val posterOnlyHeaderHeight = if (touchDevice) 74.dp else 58.dp
    // In poster-only mode the header height is subtracted from the grid height. The 1dp floor
    // keeps the size positive: a 50dp box with a 74dp header gives 1dp instead of -24dp.
    val availableGridHeight =
        (maxHeight - if (posterOnlyMode) posterOnlyHeaderHeight else 0.dp).coerceAtLeast(1.dp)
    // The 10dp removed here is the 5dp start padding plus the 5dp end padding set on the grid
    // below.
    val availableGridWidth = (maxWidth - 10.dp).coerceAtLeast(1.dp)
    val density = LocalDensity.current
    val dimensions = posterGridDimensions(
        availableGridWidth,
        availableGridHeight,
        5,
        posterOnlyMode,
        density.density
    )
    val posterHeight = dimensions.rowHeight
    // The header is drawn in the same box as the grid. The grid is pushed down by the same header
    // height, so the two never overlap.
    if (posterOnlyMode) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(posterOnlyHeaderHeight)
                .padding(start = 4.dp, top = 20.dp, end = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(if (touchDevice) 36.dp else 20.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = headerTitle,
                    color = ShowsPrimaryText,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                Spacer(Modifier.width(12.dp))
                // Reading currentPosterIndex here makes the counter recompose whenever focus
                // moves. It is one-based, so index 0 of 42 shows "1/42".
                Text(
                    text = "${currentPosterIndex.value + 1}/$headerCount",
                    color = ShowsPrimaryText,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1
                )
            }
        }
    }
    val horizontalContentPadding = 5.dp
    val verticalContentPadding = 5.dp
    // The grid is given the viewport height plus the header height, and the header height is then
    // taken back as top padding. This leaves exactly dimensions.viewportHeight for the posters.
    LazyVerticalGrid(
        columns = GridCells.Fixed(5),
        state = gridState,
        modifier = Modifier
            .fillMaxWidth()
            .height(dimensions.viewportHeight + if (posterOnlyMode) posterOnlyHeaderHeight else 0.dp)
            .then(if (posterOnlyMode) Modifier.padding(top = posterOnlyHeaderHeight) else Modifier)
            .clipToBounds(),
        contentPadding = PaddingValues(
            start = horizontalContentPadding,
            top = verticalContentPadding,
            end = horizontalContentPadding,
            // Extra bottom space so the last row can scroll up to the top of the viewport.
            bottom = (dimensions.viewportHeight - posterHeight).coerceAtLeast(0.dp) + verticalContentPadding
        ),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(0.dp)
    ) {
        // Items are keyed by seriesId so a poster keeps its state when the list changes. Lazy
        // grids require keys to be unique.
        itemsIndexed(series, key = { _, show -> show.seriesId }) { index, show ->
            val isGridLeftEdge = index % 5 == 0
            fun moveFrom(key: Key) = handleTvShowPosterDpadKey(
                index = index,
                key = key,
                series = series,
                columns = 5,
                isGridLeftEdge = isGridLeftEdge,
                requestFocus = requestPosterFocus,
                onReturnToCategories = onReturnToCategories
            )
            TvShowPosterCard(
                series = show,
                showContinueProgress = showContinueProgress,
                rowHeight = posterHeight,
                focusRequester = posterFocusRequester(posterFocusRequesters, index),
                interactionEnabled = interactionEnabled,
                posterOnlyMode = posterOnlyMode,
                onFocused = {
                    // The card reports focus only while interaction is enabled, so
                    // currentPosterIndex does not change otherwise.
                    writeCurrentPosterIndex(currentPosterIndex, index)
                    onPosterFocused(show)
                },
                onMovePrevious = { moveFrom(Key.DirectionLeft) },
                onMoveNext = { moveFrom(Key.DirectionRight) },
                onMoveUp = { moveFrom(Key.DirectionUp) },
                onMoveDown = { moveFrom(Key.DirectionDown) },
                // A tap on a poster that does not hold focus only moves focus there.
                onTapped = { requestPosterFocus(index) },
                onSelected = {
                    writeLastTouchedSeriesId(lastTouchedSeriesId, show.seriesId)
                    if (posterOnlyMode) {
                        // The selected poster's index is recorded as focused before the selection
                        // callback runs. This keeps the header counter in step with the poster
                        // that was selected.
                        writeCurrentPosterIndex(currentPosterIndex, index)
                    }
                    onSeriesSelected(show, showContinueProgress)
                }
            )
        }
    }
}

/*
 * Helpers for a TV-show browse screen: theme color accessors, a focus request that retries, a
 * conditional marquee modifier, and functions that read show details from loosely typed objects.
 * previewInfoFromRaw takes a map or object and calls browseReadProperty once per field, trying
 * several spellings of each name. It then turns what it finds into display strings with
 * browseFirstString, browseValueAsString and browseCollectionSize, and builds a TvShowPreviewInfo
 * from them. These readers keep no state, and a missing value becomes an empty string or zero.
 */
internal const val MY_LIST_CATEGORY_ID = "__brariren_my_list__"
internal const val RECENT_SHOWS_CATEGORY_ID = "__brariren_recent_shows__"
private const val TV_SHOW_CATEGORY_LONG_PRESS_MS = 1_000L
private const val TV_SHOW_POSTER_COLUMNS = 5

/**
 * Each of these is a getter, so it reads BrarirenThemeState.palette on every access and picks up the
 * palette in use at that moment.
 */
private val ShowsBackground: Color get() = BrarirenThemeState.palette.background
private val ShowsSidePanel: Color get() = BrarirenThemeState.palette.sidePanel
private val ShowsCardBackground: Color get() = BrarirenThemeState.palette.card
private val ShowsSelectedSurface: Color get() = BrarirenThemeState.palette.control
private val ShowsFocusSurface: Color get() = BrarirenThemeState.palette.focusSurface
private val ShowsFocusText: Color get() = BrarirenThemeState.palette.focusText

// Retries the focus request with a short delay until one succeeds or the
// attempts run out.
internal suspend fun requestTvShowFocusReliably(
    requester: FocusRequester?,
    attempts: Int = 8
): Boolean {
    val target = requester ?: return false
    // A zero or negative count still makes one attempt. With the default of 8, every failure is
    // followed by a 16 ms wait, so the function gives up after about 128 ms.
    repeat(attempts.coerceAtLeast(1)) {
        // Any exception thrown by requestFocus counts as a failed attempt, so the retry loop keeps
        // going.
        val requested = runCatching { target.requestFocus() }.getOrDefault(false)
        if (requested) return true
        delay(16L)
    }
    return false
}
private val ShowsOrange: Color get() = BrarirenThemeState.palette.accent
private val ShowsPrimaryText: Color get() = BrarirenThemeState.palette.primaryText
private val ShowsSecondaryText: Color get() = BrarirenThemeState.palette.secondaryText
private val ShowsBorder: Color get() = BrarirenThemeState.palette.border

private fun browseFormatRating(value: String): String {
    val rating = value
        .trim()
        .replace(",", ".")
        .toDoubleOrNull()

    // Locale.US keeps the decimal point a dot, so " 7,84 " becomes "7.8". Blank or non-numeric
    // input gives "0.0".
    return rating?.let { String.format(Locale.US, "%.1f", it) } ?: "0.0"
}

private fun browseDisplayGenre(value: String): String {
    // "Drama,Comedy|Crime" becomes "Drama / Comedy / Crime". The regex passes also turn "Action
    // /Adventure" into "Action / Adventure".
    return value
        .replace(",", " / ")
        .replace("|", " / ")
        .replace(Regex("\\s*/\\s*"), " / ")
        .replace(Regex("\\s+"), " ")
        .trim()
}

private fun browseNormalizePropertyName(value: String): String {
    // Dropping every non-alphanumeric character and lowercasing makes "backdrop_url",
    // "backdropUrl" and "BACKDROP-URL" all equal "backdropurl", so snake and camel case match each
    // other.
    return value.replace(Regex("[^A-Za-z0-9]"), "").lowercase(Locale.ROOT)
}

/**
 * Lookup goes in order: map keys, then public no-argument methods, then the class's own declared
 * fields. A matching map key is returned even if its value is null. A method result is used only
 * when it is non-null. When several names match, iteration order decides which one wins, not the
 * order of the arguments.
 */
private fun browseReadProperty(target: Any?, vararg names: String): Any? {
    if (target == null) return null

    val normalizedNames = names.map(::browseNormalizePropertyName).toSet()

    if (target is Map<*, *>) {
        val entry = target.entries.firstOrNull { item ->
            item.key?.toString()?.let(::browseNormalizePropertyName) in normalizedNames
        }
        if (entry != null) return entry.value
    }

    val targetClass = target.javaClass

    targetClass.methods
        .firstOrNull { method ->
            method.parameterCount == 0 && browseNormalizePropertyName(
                when {
                    // The get or is prefix is stripped before matching, so getPlot matches "plot"
                    // and isAdult matches "adult".
                    method.name.startsWith("get") && method.name.length > 3 -> method.name.substring(3)
                    method.name.startsWith("is") && method.name.length > 2 -> method.name.substring(2)
                    else -> method.name
                }
            ) in normalizedNames
        }
        ?.let { method ->
            val value = runCatching { method.invoke(target) }.getOrNull()
            if (value != null) return value
        }

    targetClass.declaredFields
        .firstOrNull { field -> browseNormalizePropertyName(field.name) in normalizedNames }
        ?.let { field ->
            val value = runCatching {
                field.isAccessible = true
                field.get(target)
            }.getOrNull()
            return value
        }

    return null
}

/**
 * Numbers go through toString as they are, so 4.5 gives "4.5", and null gives an empty string.
 */
private fun browseValueAsString(value: Any?): String {
    return when (value) {
        null -> ""
        is String -> value.trim()
        is Number -> value.toString()
        else -> value.toString().trim()
    }
}

/**
 * Lists and arrays are searched recursively for the first non-blank string, so listOf("", " a.jpg
 * ") gives "a.jpg". An empty collection gives "".
 */
private fun browseFirstString(value: Any?): String {
    if (value == null) return ""
    if (value is String) return value.trim()

    val iterable = when (value) {
        is Iterable<*> -> value
        is Array<*> -> value.asList()
        else -> null
    }

    if (iterable != null) {
        iterable.forEach { item ->
            val text = browseFirstString(item)
            if (text.isNotBlank()) return text
        }
        return ""
    }

    return browseValueAsString(value)
}

/**
 * Null and any other type count as zero.
 */
private fun browseCollectionSize(value: Any?): Int {
    return when (value) {
        is Map<*, *> -> value.size
        is Collection<*> -> value.size
        is Array<*> -> value.size
        else -> 0
    }
}

private fun previewInfoFromRaw(rawInfo: Any?): TvShowPreviewInfo {
    // Details may be nested under "info" or "seriesInfo". If neither key is present, the raw
    // object itself is read.
    val info = browseReadProperty(rawInfo, "info", "seriesInfo") ?: rawInfo

    val backdrop = browseFirstString(
        browseReadProperty(
            info,
            "backdropUrl",
            "backdrop_url",
            "backdropPath",
            "backdrop_path",
            "backdrop"
        )
    ).ifBlank {
        // Only when the nested details have no backdrop is the outer object searched for one.
        browseFirstString(
            browseReadProperty(
                rawInfo,
                "backdropUrl",
                "backdrop_url",
                "backdropPath",
                "backdrop_path",
                "backdrop"
            )
        )
    }

    // For mpaaRating, " Rated pg-13 " becomes "PG-13", while "null", "0" and "0.0" become empty.
    // seasonCount is the size of the outer object's seasons collection, or 0.
    return TvShowPreviewInfo(
        backdropUrl = backdrop,
        plot = browseValueAsString(
            browseReadProperty(info, "plot", "description", "overview")
        ),
        genre = browseValueAsString(
            browseReadProperty(info, "genre")
        ),
        rating = browseValueAsString(
            browseReadProperty(info, "rating", "rating5based")
        ),
        parentalGuidance = browseValueAsString(
            browseReadProperty(
                info,
                "parentalGuidance",
                "parental_guidance",
                "contentRating",
                "content_rating",
                "ageRating",
                "age_rating",
                "mpaaRating",
                "mpaa_rating",
                "certificate",
                "certification",
                "rated",
                "age"
            )
        ).trim()
            .takeIf { value ->
                !value.equals("null", ignoreCase = true) &&
                    value != "0" &&
                    value != "0.0"
            }
            .orEmpty()
            .replace(Regex("^rated\\s+", RegexOption.IGNORE_CASE), "")
            .uppercase(Locale.US),
        releaseDate = browseValueAsString(
            browseReadProperty(
                info,
                "releaseDate",
                "release_date",
                "releasedate"
            )
        ),
        cast = browseValueAsString(
            browseReadProperty(info, "cast", "actors")
        ),
        director = browseValueAsString(
            browseReadProperty(info, "director")
        ),
        seasonCount = browseCollectionSize(
            browseReadProperty(rawInfo, "seasons")
        )
    )
}

private fun Modifier.marqueeWhen(active: Boolean): Modifier {
    return if (active) {
        // Int.MAX_VALUE iterations keeps the text scrolling for as long as active stays true. When
        // it is false, the modifier is returned unchanged.
        basicMarquee(Int.MAX_VALUE)
    } else {
        this
    }
}

/*
 * Renders the TV-show browse screen: a category panel on the left and, on the right, a hero
 * preview over a poster grid, or a blank panel while a restricted category is locked. Categories
 * come from the caller or from getSeriesCategories and are always headed by a local Continue
 * Watching entry; in myListOnlyMode they collapse to a single local My List entry. The selected
 * category drives one effect that fills the series list from local stores or the preloaded
 * catalog, and the previewed series drives a delayed, cached info fetch. Focus moves between panel
 * and grid through counters that are bumped to ask each side for focus, while a parking focus
 * target and a handled request id carry a poster restore across recompositions. Restricted
 * categories stay locked until a PIN prompt succeeds, and they lock again once focus leaves them
 * or the rail is shown.
 */
@Composable
fun TvShowsScreen(
    session: XtreamSession,
    providerCategories: List<XtreamCategory> = emptyList(),
    categoryListState: LazyListState = rememberLazyListState(
        initialFirstVisibleItemIndex = 0,
        initialFirstVisibleItemScrollOffset = 0
    ),
    posterGridState: LazyGridState = rememberLazyGridState(
        initialFirstVisibleItemIndex = 0,
        initialFirstVisibleItemScrollOffset = 0
    ),
    catalogSeries: List<XtreamSeries> = emptyList(),
    catalogReady: Boolean = false,
    catalogLoading: Boolean = false,
    catalogError: String? = null,
    initialCategoryId: String? = null,
    initialFocusSeriesId: Int? = null,
    recentWatchedIds: List<Int> = emptyList(),
    hiddenCategoryNames: List<String> = emptyList(),
    restrictedCategoryNames: List<String> = emptyList(),
    navigationRailVisible: Boolean = true,
    focusRestoreRequestId: Int = 0,
    restorePosterFocusOnRequest: Boolean = false,
    interactionEnabled: Boolean = true,
    posterOnlyMode: Boolean = false,
    myListOnlyMode: Boolean = false,
    onEmbeddedReturnToCategories: () -> Unit = {},
    onProviderCategoriesLoaded: (List<XtreamCategory>) -> Unit = {},
    onCategoryChanged: (String) -> Unit = {},
    onCategoryFocusEntered: () -> Unit = {},
    onCategoryLongPress: (
        categoryId: String,
        categoryName: String,
        nowHidden: Boolean,
        forcedKind: String?
    ) -> Unit = { _, _, _, _ -> },
    onCategoryCommitted: () -> Unit = {},
    onContentFocusEntered: () -> Unit = {},
    onSeriesFocused: (XtreamSeries) -> Unit = {},
    onShowNavigationRail: () -> Unit = {},
    onSeriesSelected: (XtreamSeries, Boolean, Boolean) -> Unit = { _, _, _ -> }
) {
    // Matches by display name, ignoring case, not by id, so a restricted name covers any category
    // that carries it.
    fun isRestrictedCategory(category: TvBrowseCategory): Boolean =
        restrictedCategoryNames.any { it.equals(category.name, ignoreCase = true) }

    val context = LocalContext.current
    val browseConfiguration = LocalConfiguration.current
    // Large landscape touch tablets scale the category panel, text and hero width with the screen.
    val touchBrowseDevice = remember(context) { isTouchPlaybackDevice(context) }
    // Only landscape touch screens of at least 900 by 600 dp qualify; a 1024 by 600 tablet does,
    // but a 1280 by 800 screen held in portrait does not, because width must exceed height.
    val largeLandscapeTouchTablet =
        touchBrowseDevice &&
            browseConfiguration.screenWidthDp > browseConfiguration.screenHeightDp &&
            browseConfiguration.screenWidthDp >= 900 &&
            browseConfiguration.screenHeightDp >= 600
    // Scales with width and is clamped: 1280 dp gives 1280 * 0.1703125 = 218 dp, the same as the
    // fixed width; 1600 dp gives 272.5 dp; widths from about 1761 dp upward stop at 300 dp.
    val browseCategoryPanelWidth =
        if (largeLandscapeTouchTablet) {
            (browseConfiguration.screenWidthDp * 0.1703125f).coerceIn(218f, 300f).dp
        } else {
            218.dp
        }
    // Scales with height against 720 dp: an 800 dp tall screen gives about 1.11, anything under
    // 720 dp stays at 1.0, and anything above about 878 dp stops at 1.22.
    val browseTextScale =
        if (largeLandscapeTouchTablet) {
            (browseConfiguration.screenHeightDp / 720f).coerceIn(1.0f, 1.22f)
        } else {
            1f
        }
    // The appearance's font size scales on top of that.
    val fontScale = remember(context) { AppearanceSettingsStore.get(context).textScale }
    // At 1280 dp wide this is exactly 620 dp, matching the fixed value; 1600 dp gives 775 dp, and
    // the result never leaves the range 620 to 820 dp.
    val browseHeroContentWidth =
        if (largeLandscapeTouchTablet) {
            (browseConfiguration.screenWidthDp * 0.484375f).coerceIn(620f, 820f).dp
        } else {
            620.dp
        }
    // Built once per catalog list, so per-category lookups here and in the series effect are map
    // reads rather than scans of the whole catalog.
    val catalogSeriesByCategory = remember(catalogSeries) {
        catalogSeries.groupBy { it.categoryId }
    }
    // Seeds the category state before the loading effect runs, so the panel can show the caller's
    // categories on the first frame; hidden names are dropped case-insensitively, as in the
    // loading effect.
    val initialBrowseCategories = remember(providerCategories, hiddenCategoryNames, myListOnlyMode) {
        if (myListOnlyMode) {
            listOf(TvBrowseCategory(MY_LIST_CATEGORY_ID, "TV Shows"))
        } else {
            listOf(
                TvBrowseCategory(RECENT_SHOWS_CATEGORY_ID, "Continue Watching")
            ) +
                providerCategories
                    .filter { category ->
                        hiddenCategoryNames.none { hidden -> hidden.equals(category.name, ignoreCase = true) }
                    }
                    .map { category -> TvBrowseCategory(category.id, category.name) }
        }
    }
    // Keyed only on session and myListOnlyMode, so later changes to the seed list reach this state
    // through the loading effect, not through remember.
    var categories by remember(session, myListOnlyMode) {
        mutableStateOf(initialBrowseCategories)
    }
    // Picks the caller's initialCategoryId first, then a category named All TV Shows, then the
    // first entry, which outside myListOnlyMode is Continue Watching; it is null only when the
    // seed list is empty.
    val selectedCategoryState = remember(session, myListOnlyMode) {
        mutableStateOf(
            initialBrowseCategories.firstOrNull { it.id == initialCategoryId }
                ?: initialBrowseCategories.firstOrNull { it.name.equals("All TV Shows", ignoreCase = true) }
                ?: initialBrowseCategories.firstOrNull()
        )
    }
    var selectedCategory by selectedCategoryState
    // Category that last received focus in the panel; together with the unlocked id below it
    // decides whether the content area is blanked.
    val focusedCategoryForRestrictionState = remember(session) { mutableStateOf<TvBrowseCategory?>(null) }
    var focusedCategoryForRestriction by focusedCategoryForRestrictionState
    // Id of the one restricted category the PIN has opened; it is cleared on back, when the rail
    // is requested, and when focus moves to another category.
    val unlockedRestrictedCategoryIdState = remember(session) { mutableStateOf<String?>(null) }
    var unlockedRestrictedCategoryId by unlockedRestrictedCategoryIdState
    // Non-null while the PIN prompt is open; while it is set, panel interaction is also switched
    // off.
    val pendingRestrictedCategoryUnlockState = remember(session) { mutableStateOf<TvBrowseCategory?>(null) }
    var pendingRestrictedCategoryUnlock by pendingRestrictedCategoryUnlockState
    // Computed only at the first composition for a session, so the grid can show catalog series
    // before the series effect runs; after that, the effect owns this value.
    var series by remember(session) {
        mutableStateOf(
            if (catalogReady && selectedCategory != null) {
                if (selectedCategory!!.name.equals("All TV Shows", ignoreCase = true)) {
                    catalogSeries
                } else {
                    catalogSeriesByCategory[selectedCategory!!.id] ?: emptyList()
                }
            } else {
                emptyList()
            }
        )
    }
    // Category that the current series list was loaded for; it is compared with the selection to
    // tell whether the grid content is stale.
    var seriesCategoryId by remember(session) { mutableStateOf(selectedCategory?.id) }
    // Read from the local store at first composition and again by the session effect below;
    // myListSeries is also reread after a catalog backfill.
    var myListIds by remember(session) { mutableStateOf(SeriesMyListStore.getIds(context)) }
    var myListSeries by remember(session) { mutableStateOf(SeriesMyListStore.getSeries(context)) }
    // Starts in the loading state only when the caller passed no categories and a fetch will be
    // needed.
    var categoriesLoading by remember(session) {
        mutableStateOf(providerCategories.isEmpty() && !myListOnlyMode)
    }
    var seriesLoading by remember(session) { mutableStateOf(false) }
    var errorMessage by remember(session) { mutableStateOf<String?>(null) }
    var previewSeries by remember(session) { mutableStateOf<XtreamSeries?>(null) }
    // Maps series id to fetched preview info for the life of the session; only successful fetches
    // are stored, so a failed one is retried the next time that series is previewed.
    var previewInfoCache by remember(session) { mutableStateOf<Map<Int, TvShowPreviewInfo>>(emptyMap()) }
    // Starts in the poster area when there is a series to restore focus to.
    val posterAreaHasFocusState = remember { mutableStateOf(initialFocusSeriesId != null) }
    var posterAreaHasFocus by posterAreaHasFocusState
    // Counters bumped to ask the panel or the grid to take focus; each bump is a new request, even
    // when the target has not changed.
    val categoryFocusRequestIdState = remember { mutableStateOf(0) }
    var categoryFocusRequestId by categoryFocusRequestIdState
    var posterEntryFocusRequestId by remember { mutableStateOf(0) }
    // Series and category that the next poster entry aims at; the category is checked against the
    // selection before the entry request reaches the grid.
    var posterEntryTargetSeriesId by remember(session) { mutableStateOf<Int?>(null) }
    val posterEntryCategoryIdState = remember(session) { mutableStateOf<String?>(null) }
    var posterEntryCategoryId by posterEntryCategoryIdState
    // Re-evaluated whenever a new restore request id arrives: id 3, with
    // restorePosterFocusOnRequest set and a series id to focus, starts pending, while id 0 never
    // does.
    val posterRestorePendingState = remember(focusRestoreRequestId, restorePosterFocusOnRequest) {
        mutableStateOf(restorePosterFocusOnRequest && focusRestoreRequestId > 0 && initialFocusSeriesId != null)
    }
    var posterRestorePending by posterRestorePendingState
    // Holds focus while a poster restore is pending so it doesn't land on a category.
    val posterRestoreParkingRequester = remember { FocusRequester() }
    // Last restore request that finished in the grid; it keeps the restore effect from re-arming
    // the same request when that effect relaunches on a category list change.
    val handledBrowseRestoreRequestIdState = remember { mutableStateOf(0) }
    var handledBrowseRestoreRequestId by handledBrowseRestoreRequestIdState

    // While a restore is pending and input is enabled, focus moves onto the parking Row, which is
    // focusable only in that state.
    LaunchedEffect(posterRestorePending, interactionEnabled) {
        if (posterRestorePending && interactionEnabled) {
            requestTvShowFocusReliably(posterRestoreParkingRequester)
        }
    }

    // Returns at once unless the restore request id is positive; it also reruns when the category
    // list changes, selecting the requested category if present and clearing the preview so the
    // series effect picks a new one.
    LaunchedEffect(focusRestoreRequestId, initialCategoryId, categories) {
        if (focusRestoreRequestId <= 0) return@LaunchedEffect
        val requestedCategory = initialCategoryId?.let { id -> categories.firstOrNull { it.id == id } }
        if (requestedCategory != null && selectedCategory?.id != requestedCategory.id) {
            selectedCategory = requestedCategory
            previewSeries = null
        }
        // Poster focus is wanted only when the caller asked for it to be restored and named a
        // series; otherwise focus belongs to the categories.
        posterAreaHasFocus = restorePosterFocusOnRequest && initialFocusSeriesId != null
        if (posterAreaHasFocus && handledBrowseRestoreRequestId != focusRestoreRequestId) {
            posterRestorePending = true
        }
    }

    // Disabled while the rail is visible or in my-list-only mode, so back is not handled here in
    // those states.
    BackHandler(enabled = interactionEnabled && !navigationRailVisible && !myListOnlyMode) {
        // The first back from the posters returns focus to the categories; a back from the
        // categories relocks any unlocked category, reports the current selection and asks for the
        // rail.
        if (posterAreaHasFocus) {
            posterAreaHasFocus = false
            posterEntryCategoryId = null
            posterRestorePending = false
            categoryFocusRequestId += 1
            onCategoryFocusEntered()
        } else {
            unlockedRestrictedCategoryId = null
            pendingRestrictedCategoryUnlock = null
            focusedCategoryForRestriction = null
            selectedCategory?.let { onCategoryChanged(it.id) }
            onShowNavigationRail()
        }
    }

    // Rereads both my-list values from the store when the session changes.
    LaunchedEffect(session) {
        myListIds = SeriesMyListStore.getIds(context)
        myListSeries = SeriesMyListStore.getSeries(context)
    }

    // Rebuilds the category list whenever the session, hidden names, mode or provider categories
    // change; in myListOnlyMode it replaces everything with the single local My List entry and
    // stops there.
    LaunchedEffect(session, hiddenCategoryNames, myListOnlyMode, providerCategories) {
        categoriesLoading = providerCategories.isEmpty() && !myListOnlyMode
        errorMessage = null
        if (myListOnlyMode) {
            val myListCategory = TvBrowseCategory(MY_LIST_CATEGORY_ID, "TV Shows")
            categories = listOf(myListCategory)
            selectedCategory = myListCategory
            categoriesLoading = false
            onCategoryChanged(myListCategory.id)
            return@LaunchedEffect
        }
        // Caller-supplied categories are used directly; only an empty list triggers a network
        // fetch.
        val result = if (providerCategories.isNotEmpty()) {
            Result.success(providerCategories)
        } else {
            XtreamApi.getSeriesCategories(session)
        }
        if (result.isSuccess) {
            val apiCategories = result.getOrThrow()
            // Fetched categories are handed back to the caller only when it had none, so a later
            // run can take the path that skips the fetch.
            if (providerCategories.isEmpty() && apiCategories.isNotEmpty()) {
                onProviderCategoriesLoaded(apiCategories)
            }
            val visibleApiCategories = apiCategories.filter { category ->
                hiddenCategoryNames.none { hidden -> hidden.equals(category.name, ignoreCase = true) }
            }
            // Continue Watching always comes first, so a successful load with no provider
            // categories still yields one entry.
            val browseCategories = buildList {
                add(TvBrowseCategory(RECENT_SHOWS_CATEGORY_ID, "Continue Watching"))
                addAll(visibleApiCategories.map { category -> TvBrowseCategory(category.id, category.name) })
            }
            categories = browseCategories
            // Keeps the current selection when it survives the reload; otherwise it falls back to
            // initialCategoryId, then All TV Shows, then Continue Watching.
            val requestedCategory =
                selectedCategory?.id?.let { id -> browseCategories.firstOrNull { it.id == id } }
                    ?: browseCategories.firstOrNull { it.id == initialCategoryId }
            val allTvShowsCategory =
                browseCategories.firstOrNull { it.name.equals("All TV Shows", ignoreCase = true) }
            selectedCategory = requestedCategory ?: allTvShowsCategory ?: browseCategories.firstOrNull()
            selectedCategory?.let { onCategoryChanged(it.id) }
        } else {
            // On failure the previous category list stays in place and only the error text
            // changes.
            errorMessage = result.exceptionOrNull()?.message ?: "Unable to load TV Show categories."
        }
        categoriesLoading = false
    }

    // Reloads the grid whenever the selection, the local lists, the catalog or the mode change;
    // each branch sets the series, the category they belong to, the preview and the loading flag
    // together.
    LaunchedEffect(
        session,
        selectedCategory?.id,
        recentWatchedIds,
        myListIds,
        myListSeries,
        catalogReady,
        catalogSeries,
        posterOnlyMode
    ) {
        val category = selectedCategory ?: return@LaunchedEffect
        errorMessage = null
        // Continue Watching follows recentWatchedIds order, drops ids with no stored series and
        // keeps at most five: ids [7, 3, 9, 4, 8, 2], all stored, give [7, 3, 9, 4, 8], while ids
        // [7, 3] with only 3 stored give [3].
        if (category.id == RECENT_SHOWS_CATEGORY_ID) {
            val localById = ContinueWatchingStore.getSeries(context).associateBy { it.seriesId }
            val localSeries = recentWatchedIds.mapNotNull { localById[it] }.take(5)
            series = localSeries
            seriesCategoryId = category.id
            // The preview prefers the series to restore focus to and otherwise takes the first
            // one; poster-only mode has no hero, so the preview stays null there.
            previewSeries = if (!posterOnlyMode) {
                localSeries.firstOrNull { it.seriesId == initialFocusSeriesId } ?: localSeries.firstOrNull()
            } else {
                null
            }
            seriesLoading = false
            return@LaunchedEffect
        }
        // My List shows stored series whose ids are still saved; stored entries without a saved id
        // are left out.
        if (category.id == MY_LIST_CATEGORY_ID) {
            val localSeries = myListSeries.filter { myListIds.contains(it.seriesId) }
            series = localSeries
            seriesCategoryId = category.id
            previewSeries = if (!posterOnlyMode) {
                localSeries.firstOrNull { it.seriesId == initialFocusSeriesId } ?: localSeries.firstOrNull()
            } else {
                null
            }
            seriesLoading = false
            // Saved ids without stored series are filled in from the catalog once it is ready.
            val localIds = localSeries.map { it.seriesId }.toSet()
            // Backfilled series are written to the store and myListSeries is reread; because it is
            // an effect key, the effect then runs again with the new entries.
            val missingIds = myListIds - localIds
            if (missingIds.isNotEmpty() && catalogReady) {
                catalogSeries
                    .filter { missingIds.contains(it.seriesId) }
                    .forEach { show -> SeriesMyListStore.setSaved(context, show, true) }
                myListSeries = SeriesMyListStore.getSeries(context)
            }
            return@LaunchedEffect
        }
        // Provider categories need the catalog. Until it is ready the grid is empty, and the
        // spinner shows while loading or while no error has arrived: loading false with a null
        // error still spins, and an error ends the spinner and shows its text.
        if (!catalogReady) {
            series = emptyList()
            seriesCategoryId = category.id
            previewSeries = null
            seriesLoading = catalogLoading || catalogError == null
            errorMessage = catalogError
            return@LaunchedEffect
        }
        // All TV Shows is matched by name and shows the whole catalog; any other category uses the
        // grouped map and shows nothing when its id has no series.
        val isAllTvShows = category.name.equals("All TV Shows", ignoreCase = true)
        val loadedSeries = if (isAllTvShows) {
            catalogSeries
        } else {
            catalogSeriesByCategory[category.id] ?: emptyList()
        }
        series = loadedSeries
        seriesCategoryId = category.id
        previewSeries = if (!posterOnlyMode) {
            loadedSeries.firstOrNull { it.seriesId == initialFocusSeriesId } ?: loadedSeries.firstOrNull()
        } else {
            null
        }
        seriesLoading = false
    }

    // Keyed on the series id, so moving focus before the 160 ms delay ends cancels this run, and
    // no request is made for series that were only passed over.
    LaunchedEffect(previewSeries?.seriesId, posterOnlyMode) {
        if (posterOnlyMode) return@LaunchedEffect
        val show = previewSeries ?: return@LaunchedEffect
        if (previewInfoCache.containsKey(show.seriesId)) return@LaunchedEffect
        delay(160L)
        val result = XtreamApi.getSeriesInfo(session, show)
        if (result.isSuccess) {
            // Adding builds a new map, so assigning it changes the state and the hero recomposes
            // with the fetched info.
            previewInfoCache = previewInfoCache + (show.seriesId to previewInfoFromRaw(result.getOrNull()))
        }
    }

    // True only when the focused category is restricted and is not the one that was unlocked;
    // false when no category has focus.
    val focusedRestrictedCategoryLocked = focusedCategoryForRestriction?.let { category ->
        isRestrictedCategory(category) && unlockedRestrictedCategoryId != category.id
    } ?: false

    // The Row itself serves as the parking focus target during a poster restore.
    Row(
        modifier = Modifier
            .fillMaxSize()
            .background(ShowsBackground)
            .focusRequester(posterRestoreParkingRequester)
            .focusable(enabled = posterRestorePending)
    ) {
        // The panel is left out in myListOnlyMode, so the content column takes the whole row.
        if (!myListOnlyMode) {
            val touchDevice = remember(context) { isTouchPlaybackDevice(context) }
            // Arguments are positional. The auto-focus flag is set only with the rail hidden and
            // no series to restore, the restore id is 0 when the posters own the restore, and
            // interaction is off during a restore or while the PIN prompt is open.
            TvShowCategoriesPanel(
                categoryListState,
                categories,
                browseCategoryPanelWidth,
                browseTextScale * fontScale,
                selectedCategory,
                categoriesLoading,
                !navigationRailVisible && initialFocusSeriesId == null,
                categoryFocusRequestId,
                if (restorePosterFocusOnRequest) 0 else focusRestoreRequestId,
                interactionEnabled && !posterRestorePending && pendingRestrictedCategoryUnlock == null,
                touchDevice,
                onShowNavigationRail,
                {
                    // Leaving for the rail relocks restricted categories.
                    clearRestrictedUnlockAndShowNavigationRail(
                        onShowNavigationRail,
                        unlockedRestrictedCategoryIdState,
                        pendingRestrictedCategoryUnlockState,
                        focusedCategoryForRestrictionState
                    )
                },
                ::isRestrictedCategory,
                unlockedRestrictedCategoryId,
                onCategoryLongPress,
                { category ->
                    focusedCategoryForRestriction = category
                    // Focusing any other category drops the unlock, so going back to a restricted
                    // one needs the PIN again.
                    if (unlockedRestrictedCategoryId != null && unlockedRestrictedCategoryId != category.id) {
                        unlockedRestrictedCategoryId = null
                    }
                    posterAreaHasFocus = false
                    onCategoryFocusEntered()
                },
                { category -> handleRestrictedCategoryUnlockRequested(pendingRestrictedCategoryUnlockState, category) },
                { category ->
                    if (selectedCategory?.id != category.id) {
                        // A selection change resets the preview and any pending poster entry, so
                        // the grid does not jump to a series from the old category.
                        selectedCategory = category
                        previewSeries = null
                        posterEntryTargetSeriesId = null
                        posterEntryCategoryId = null
                        onCategoryChanged(category.id)
                    }
                },
                { category ->
                    if (selectedCategory?.id != category.id) {
                        // Committing a category selects it if needed and then moves focus into the
                        // posters.
                        selectedCategory = category
                        previewSeries = null
                        onCategoryChanged(category.id)
                    }
                    // When the category has just changed, previewSeries was cleared above, so the
                    // target falls back to initialFocusSeriesId.
                    posterEntryTargetSeriesId = previewSeries?.seriesId ?: initialFocusSeriesId
                    posterEntryCategoryId = category.id
                    posterAreaHasFocus = true
                    // Bumping the counter makes a fresh entry request, even when the same category
                    // is entered twice.
                    posterEntryFocusRequestId += 1
                    onCategoryCommitted()
                    onContentFocusEntered()
                }
            )
        }
        // A locked restricted category hides both the hero and the posters behind a blank panel of
        // the same weight.
        if (focusedRestrictedCategoryLocked) {
            Box(
                modifier = Modifier
                    .fillMaxHeight()
                    .weight(1f)
                    .background(ShowsBackground)
            )
        } else {
            Column(
                modifier = Modifier
                    .fillMaxHeight()
                    .weight(1f)
                    .background(ShowsBackground)
            ) {
                if (!posterOnlyMode) {
                    // The hero and the label row take 53 percent of the height over a 47 percent
                    // grid; poster-only mode gives the grid all of it.
                    TvShowHeroPreview(
                        previewSeries,
                        previewSeries?.let { previewInfoCache[it.seriesId] },
                        browseTextScale * fontScale,
                        browseHeroContentWidth,
                        Modifier
                            .fillMaxWidth()
                            .weight(0.53f)
                    )
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(40.dp)
                            .padding(horizontal = 16.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = selectedCategory?.name ?: "TV Shows",
                            color = ShowsPrimaryText,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Bold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                        Spacer(modifier = Modifier.weight(1f))
                        // The count appears only after loading has ended and there is something to
                        // count; 42 series reads as 42 shows.
                        if (!seriesLoading && series.isNotEmpty()) {
                            Text(
                                text = "${series.size} shows",
                                color = ShowsSecondaryText,
                                fontSize = 12.sp
                            )
                        }
                    }
                }
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(if (posterOnlyMode) 1f else 0.47f)
                ) {
                    // Order matters: loading wins over an error, an error wins over the empty
                    // message, and the grid shows only when there are series and none of these
                    // apply.
                    when {
                        seriesLoading -> {
                            CircularProgressIndicator(
                                modifier = Modifier.align(Alignment.Center),
                                color = ShowsOrange
                            )
                        }
                        !errorMessage.isNullOrBlank() -> {
                            Text(
                                text = errorMessage ?: "Unable to load TV Shows.",
                                modifier = Modifier.align(Alignment.Center),
                                color = Color(0xFFFF6B6B),
                                fontSize = 15.sp
                            )
                        }
                        series.isEmpty() -> {
                            // The empty text depends on which source is selected.
                            val categoryId = selectedCategory?.id
                            Text(
                                text = when (categoryId) {
                                    MY_LIST_CATEGORY_ID -> "My list is empty."
                                    RECENT_SHOWS_CATEGORY_ID -> "Nothing to continue watching yet."
                                    else -> "No TV Shows found in this category."
                                },
                                modifier = Modifier.align(Alignment.Center),
                                color = ShowsSecondaryText,
                                fontSize = 15.sp
                            )
                        }
                        else -> {
                            // Poster entry only applies when it targets the category the grid currently shows.
                            val entryRequestId =
                                if (posterEntryCategoryId == selectedCategory?.id &&
                                    seriesCategoryId == selectedCategory?.id
                                ) {
                                    // Committing category B sets the entry category at once, but
                                    // seriesCategoryId still names the old category until B's
                                    // series load, so the request stays 0 until both ids read B.
                                    posterEntryFocusRequestId
                                } else {
                                    0
                                }
                            // The restore id reaches the grid only when the posters own the
                            // restore; the boolean flag marks Continue Watching.
                            TvShowPosterGrid(
                                posterGridState,
                                series,
                                initialFocusSeriesId,
                                entryRequestId,
                                posterEntryTargetSeriesId,
                                if (restorePosterFocusOnRequest) focusRestoreRequestId else 0,
                                selectedCategory?.id == RECENT_SHOWS_CATEGORY_ID,
                                posterOnlyMode,
                                selectedCategory?.name ?: "TV Shows",
                                series.size,
                                interactionEnabled,
                                { show ->
                                    if (!posterOnlyMode) {
                                        // Each focused poster becomes the preview, which also
                                        // starts the delayed info fetch.
                                        previewSeries = show
                                    }
                                    if (!posterAreaHasFocus) {
                                        posterAreaHasFocus = true
                                        onContentFocusEntered()
                                    }
                                    // Landing on a poster completes a pending restore and marks
                                    // its request handled, so that request is not re-armed.
                                    if (posterRestorePending) {
                                        posterRestorePending = false
                                        handledBrowseRestoreRequestId = focusRestoreRequestId
                                    }
                                    onSeriesFocused(show)
                                },
                                {
                                    // This callback ends a pending restore without a focused
                                    // poster and still marks the request handled.
                                    markPosterRestoreHandled(
                                        focusRestoreRequestId,
                                        handledBrowseRestoreRequestIdState,
                                        posterRestorePendingState
                                    )
                                },
                                {
                                    // Leaving the grid clears the restore and entry state; in
                                    // embedded mode control goes back to the caller, otherwise
                                    // focus is requested on the categories.
                                    handleCategoryFocusEntered(
                                        myListOnlyMode,
                                        onEmbeddedReturnToCategories,
                                        onCategoryFocusEntered,
                                        posterRestorePendingState,
                                        posterAreaHasFocusState,
                                        posterEntryCategoryIdState,
                                        selectedCategoryState,
                                        onCategoryChanged,
                                        categoryFocusRequestIdState
                                    )
                                },
                                { show, openDetails ->
                                    onSeriesSelected(
                                        show,
                                        openDetails,
                                        selectedCategory?.let { isRestrictedCategory(it) } == true
                                    )
                                }
                            )
                        }
                    }
                }
            }
        }
    }

    // Shown while a restricted category waits to be unlocked; its settings are a copy of the
    // stored parental settings combined with restrictedCategoryPin.
    pendingRestrictedCategoryUnlock?.let { category ->
        ParentalPinPrompt(
            ParentalControlStore.withPin(
                ParentalControlStore.get(context).copy(true),
                restrictedCategoryPin(context)
            ),
            "Enter PIN to unlock ${category.name}",
            {
                // This callback closes the prompt without unlocking and sends focus back to the
                // categories.
                handleUnlockDismissed(pendingRestrictedCategoryUnlockState, categoryFocusRequestIdState)
            },
            {
                // On success the category is unlocked, focused and selected, while focus stays on
                // the category panel instead of entering the posters.
                pendingRestrictedCategoryUnlock = null
                unlockedRestrictedCategoryId = category.id
                focusedCategoryForRestriction = category
                if (selectedCategory?.id != category.id) {
                    selectedCategory = category
                    previewSeries = null
                    onCategoryChanged(category.id)
                }
                posterAreaHasFocus = false
                categoryFocusRequestId += 1
                onCategoryCommitted()
            }
        )
    }
}

/*
 * Draws one row of a TV-show category list that is driven by a remote's D-pad, by touch or by
 * pointer. The row's own focus state decides its highlight and text styling. Directional keys,
 * activation and long-press gestures are turned into the caller's callbacks. A coroutine timer,
 * kept across recompositions, tells a held Center/Enter key from a short press. Every handler is a
 * no-op while interaction is disabled.
 */
@Composable
private fun TvShowCategoryItem(
    category: TvBrowseCategory,
    textScale: Float,
    selected: Boolean,
    focusRequester: FocusRequester?,
    interactionEnabled: Boolean,
    isRestricted: Boolean,
    allowLongPress: Boolean,
    onLongPress: (Boolean) -> Unit,
    onFocused: () -> Unit,
    onBlurred: () -> Unit,
    onMoveUp: () -> Unit,
    onMoveDown: () -> Unit,
    onMoveRight: () -> Unit,
    onMoveLeft: () -> Unit,
    onActivated: () -> Unit
) {
    val context: Context = LocalContext.current
    // Touch devices never show the focus highlight, even when the row holds focus, so `showFocus`
    // is the flag that drives styling rather than `focused`.
    val isTouchDevice = remember(context) { isTouchPlaybackDevice(context) }
    val coroutineScope = rememberCoroutineScope()
    var focused by remember { mutableStateOf(false) }
    val showFocus = focused && !isTouchDevice
    // The job and the triggered flag live in remembered state, so a press that spans several
    // recompositions still sees the same timer.
    val longPressJob = remember { mutableStateOf<Job?>(null) }
    val longPressTriggered = remember { mutableStateOf(false) }
    val base = Modifier
        .fillMaxWidth()
        .height(40.dp)
        .then(focusRequester?.let { requester -> Modifier.focusRequester(requester) } ?: Modifier)

    // Focus wins over selection: a row that is both focused and selected gets the focus surface.
    val backgroundColor = when {
        showFocus -> ShowsFocusSurface
        selected -> ShowsSelectedSurface
        else -> Color.Transparent
    }
    val focusModifier = base
        .background(backgroundColor, RoundedCornerShape(6.dp))
        .onFocusChanged { state: FocusState ->
            if (!interactionEnabled) return@onFocusChanged
            val wasFocused = focused
            focused = state.isFocused
            if (state.isFocused) {
                onFocused()
            } else if (wasFocused) {
                onBlurred()
                longPressJob.value?.cancel()
                longPressJob.value = null
                longPressTriggered.value = false
            }
        }
        .onKeyEvent { event ->
            if (!interactionEnabled) return@onKeyEvent false
            // Directional keys are consumed on both down and up, which keeps the default focus
            // search from moving focus. The callbacks run only on KeyDown, so auto-repeat while
            // the key is held calls them again.
            when (event.key) {
                Key.DirectionLeft -> {
                    if (event.type == KeyEventType.KeyDown) onMoveLeft()
                    true
                }
                Key.DirectionUp -> {
                    if (event.type == KeyEventType.KeyDown) onMoveUp()
                    true
                }
                Key.DirectionDown -> {
                    if (event.type == KeyEventType.KeyDown) onMoveDown()
                    true
                }
                Key.DirectionRight -> {
                    if (event.type == KeyEventType.KeyDown) onMoveRight()
                    true
                }
                Key.DirectionCenter, Key.Enter, Key.NumPadEnter -> {
                    // Center/Enter activates on release, or fires the long-press action when held.
                    if (!allowLongPress) {
                        if (event.type == KeyEventType.KeyUp) onActivated()
                        return@onKeyEvent true
                    }
                    when (event.type) {
                        KeyEventType.KeyDown -> {
                            // Auto-repeat sends more KeyDown events while the key is held. The
                            // null check keeps them from restarting the timer, so the hold is
                            // timed from the first press.
                            if (longPressJob.value == null) {
                                longPressTriggered.value = false
                                longPressJob.value = coroutineScope.launch {
                                    // If the system timeout is 500 ms, holding for 600 ms fires
                                    // the long-press action and the later release does nothing,
                                    // while a 300 ms press cancels the job and activates.
                                    delay(ViewConfiguration.getLongPressTimeout().toLong())
                                    longPressTriggered.value = true
                                    // `true` marks a key-driven long press; the pointer path
                                    // passes `false`.
                                    onLongPress(true)
                                }
                            }
                        }
                        KeyEventType.KeyUp -> {
                            longPressJob.value?.cancel()
                            longPressJob.value = null
                            if (!longPressTriggered.value) {
                                onActivated()
                            }
                            longPressTriggered.value = false
                        }
                    }
                    true
                }
                else -> false
            }
        }
        .pointerInput(interactionEnabled, allowLongPress, category.id) {
            if (!interactionEnabled) return@pointerInput
            // A long press with `allowLongPress` false is still taken by `detectTapGestures` as a
            // long press, so it calls neither callback rather than counting as a tap.
            detectTapGestures(
                onLongPress = {
                    if (allowLongPress) {
                        onLongPress(false)
                    }
                },
                onTap = { onActivated() }
            )
        }
        .focusable(interactionEnabled)
        .padding(horizontal = 11.dp)

    Box(
        modifier = focusModifier,
        contentAlignment = Alignment.CenterStart
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // Weight 1 lets the name take the leftover width, so the lock icon stays at the end.
            // Long names clip, or scroll while focused.
            Text(
                text = category.name,
                modifier = Modifier.weight(1f).marqueeWhen(showFocus),
                color = if (showFocus) ShowsFocusText else ShowsPrimaryText,
                fontSize = (13f * textScale).sp,
                fontWeight = if (showFocus || selected) FontWeight.Bold else FontWeight.Normal,
                overflow = TextOverflow.Clip,
                softWrap = false,
                maxLines = 1
            )
            if (isRestricted) {
                Spacer(modifier = Modifier.width(6.dp))
                Text(
                    text = "🔒",
                    fontSize = (11f * textScale).sp
                )
            }
        }
    }
}

/*
 * Renders one focusable series poster for a TV-style grid and turns saved resume progress, loaded
 * in the background, into a 0 to 1 fraction drawn over the poster. D-pad arrows become move
 * callbacks on key-down, and centre or Enter selects on key-up. Pointer input goes to a handler
 * built from the same focus flag. That flag is written by the focus listener and read by the
 * highlight, the pointer handler and the title styling. Poster-only mode drops the title row below
 * the poster.
 */
// Poster card for a TV show, covering its focus, key and tap handling, its resume progress and its title.
@Composable
private fun TvShowPosterCard(
    series: XtreamSeries,
    showContinueProgress: Boolean,
    rowHeight: Dp,
    focusRequester: FocusRequester,
    interactionEnabled: Boolean,
    posterOnlyMode: Boolean,
    onFocused: () -> Unit,
    onMovePrevious: () -> Unit,
    onMoveNext: () -> Unit,
    onMoveUp: () -> Unit,
    onMoveDown: () -> Unit,
    onTapped: () -> Unit,
    onSelected: () -> Unit
) {
    val context = LocalContext.current
    // Touch detection is remembered per context so it is not recomputed on every recomposition; on
    // touch devices the focus highlight is never shown, even when the card holds focus.
    val isTouchDevice = remember(context) { isTouchPlaybackDevice(context) }
    val focused = remember { mutableStateOf(false) }
    val showFocus = isCardFocused(focused) && !isTouchDevice
    val displayTitle = vodDisplayTitle(series.name)
    // Keyed on the series id and the progress flag, so a card reused for another series starts
    // again from null instead of keeping the earlier series' progress.
    val savedProgress = remember(series.seriesId, showContinueProgress) { mutableStateOf<SavedSeriesResumeProgress?>(null) }
    // Reloads whenever the series or the flag changes; with progress turned off the state is set
    // to null, which leaves the fraction below at 0.
    LaunchedEffect(series.seriesId, showContinueProgress) {
        setSavedProgress(
            savedProgress,
            if (showContinueProgress) {
                PlaylistSettings.getSeriesResumeProgress(context, series.seriesId)
            } else {
                null
            }
        )
    }
    val savedProgressValue = savedProgressOf(savedProgress)
    // Example: position 30000 ms of a 120000 ms duration gives 0.25; a zero or negative duration
    // gives 0 with no division, and a position past the end is clamped to 1.
    val progressFraction =
        if (savedProgressValue == null || savedProgressValue.durationMs <= 0L) {
            0f
        } else {
            (savedProgressValue.positionMs.toFloat() / savedProgressValue.durationMs.toFloat()).coerceIn(0f, 1f)
        }
    val cardModifier = Modifier
        .fillMaxWidth()
        .height(rowHeight)
        .focusRequester(focusRequester)
    // The remembered lambdas keep the modifier chain stable across recompositions and are rebuilt
    // only when their inputs change.
    val onFocusChanged = remember(interactionEnabled, onFocused) {
        { state: FocusState ->
            onCardFocusChanged(interactionEnabled, onFocused, focused, state)
        }
    }
    val onKeyEvent = remember(onMovePrevious, onMoveNext, onMoveUp, onMoveDown, onSelected) {
        { event: KeyEvent ->
            when {
                // Each arrow key is consumed on both key-down and key-up, so default focus
                // traversal never moves focus on its own; only key-down fires the callback, so one
                // press moves once.
                event.key == Key.DirectionLeft -> {
                    if (event.type == KeyEventType.KeyDown) onMovePrevious.invoke()
                    true
                }

                event.key == Key.DirectionRight -> {
                    if (event.type == KeyEventType.KeyDown) onMoveNext.invoke()
                    true
                }

                event.key == Key.DirectionUp -> {
                    if (event.type == KeyEventType.KeyDown) onMoveUp.invoke()
                    true
                }

                event.key == Key.DirectionDown -> {
                    if (event.type == KeyEventType.KeyDown) onMoveDown.invoke()
                    true
                }

                // Selection fires only on key-up, and a key-down of centre or Enter falls through
                // to the last branch unconsumed.
                event.type == KeyEventType.KeyUp && (event.key == Key.DirectionCenter || event.key == Key.Enter) -> {
                    onSelected.invoke()
                    true
                }

                else -> false
            }
        }
    }
    // The pointer handler is given the focus flag itself, not its current value, so it can read
    // whether the card is focused when a tap arrives.
    val pointerHandler = remember(interactionEnabled, posterOnlyMode, isTouchDevice, onSelected, onTapped) {
        tvShowPosterPointerHandler(interactionEnabled, posterOnlyMode, isTouchDevice, onSelected, onTapped, focused)
    }
    Column(
        modifier = cardModifier
            .onFocusChanged(onFocusChanged)
            .onKeyEvent(onKeyEvent)
            .pointerInput(series.seriesId, interactionEnabled, isCardFocused(focused), posterOnlyMode, block = pointerHandler)
            .focusable(enabled = interactionEnabled),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The footer height depends on poster-only mode and is passed into the poster box with the
        // row height.
        val footerHeight = posterFooterHeight(posterOnlyMode)

        BoxWithConstraints(
            modifier = Modifier
                .fillMaxWidth(),
            contentAlignment = Alignment.TopCenter,
            content = { posterCardBoxContent(rowHeight, footerHeight, showFocus, series, posterOnlyMode, showContinueProgress, savedProgress, displayTitle, progressFraction, this) }
        )

        // The title takes 5 dp of spacing plus an 18 dp single line; it scrolls as a marquee and
        // turns bold white only while the highlight is shown, and is clipped otherwise.
        if (!posterOnlyMode) {
            Spacer(modifier = Modifier.height(5.dp))
            Text(
                text = displayTitle,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(18.dp)
                    .marqueeWhen(showFocus),
                color = if (showFocus) Color.White else ShowsPrimaryText,
                fontSize = 12.sp,
                fontWeight = if (showFocus) FontWeight.Bold else FontWeight.SemiBold,
                lineHeight = 14.sp,
                softWrap = false,
                overflow = TextOverflow.Clip,
                maxLines = 1
            )
        }
    }
}

/**
 * The card's focus flag, its saved resume progress and the focus listener; the flag follows the
 * FocusState every time, and onFocused runs only while interaction is enabled.
 */
private fun isCardFocused(focused: MutableState<Boolean>): Boolean = focused.value

private fun savedProgressOf(state: MutableState<SavedSeriesResumeProgress?>): SavedSeriesResumeProgress? = state.value

private fun setSavedProgress(state: MutableState<SavedSeriesResumeProgress?>, value: SavedSeriesResumeProgress?) {
    state.value = value
}

private fun onCardFocusChanged(
    interactionEnabled: Boolean,
    onFocused: () -> Unit,
    focused: MutableState<Boolean>,
    state: FocusState
) {
    focused.value = state.isFocused
    if (state.isFocused && interactionEnabled) onFocused()
}

/**
 * A tap selects on touch devices, in poster-only mode and on the focused card; any other tap only
 * goes to onTapped, so a pointer first moves focus and selects with a second tap.
 */
private fun tvShowPosterPointerHandler(
    interactionEnabled: Boolean,
    posterOnlyMode: Boolean,
    isTouchDevice: Boolean,
    onSelected: () -> Unit,
    onTapped: () -> Unit,
    focused: MutableState<Boolean>
) = PointerInputEventHandler {
    detectTapGestures(
        onTap = {
            if (!interactionEnabled) return@detectTapGestures
            if (isTouchDevice || posterOnlyMode || isCardFocused(focused)) onSelected() else onTapped()
        }
    )
}

/**
 * Moves poster focus for one arrow key in a grid of [columns]: Left on the first column goes back
 * to the categories, Down into a shorter last row lands on its last poster, and a move past either
 * end of the list stays put. Every arrow counts as handled.
 */
private fun handleTvShowPosterDpadKey(
    index: Int,
    key: Key,
    series: List<XtreamSeries>,
    columns: Int,
    isGridLeftEdge: Boolean,
    requestFocus: (Int) -> Unit,
    onReturnToCategories: () -> Unit
): Boolean {
    val target = when (key) {
        Key.DirectionLeft -> if (isGridLeftEdge) {
            onReturnToCategories()
            return true
        } else {
            index - 1
        }
        Key.DirectionRight -> index + 1
        Key.DirectionUp -> index - columns
        Key.DirectionDown -> if (index / columns < series.lastIndex / columns) minOf(index + columns, series.lastIndex) else index
        else -> return false
    }
    if (target != index && target in series.indices) requestFocus(target)
    return true
}

/**
 * The poster of one card: artwork (or the title's initials when there is none) in a rounded box as
 * tall as the row less the footer, a focus border, and, on Continue Watching, the resume bar.
 */
@Composable
private fun posterCardBoxContent(
    rowHeight: Dp,
    footerHeight: Dp,
    showFocus: Boolean,
    series: XtreamSeries,
    posterOnlyMode: Boolean,
    showContinueProgress: Boolean,
    savedProgress: MutableState<SavedSeriesResumeProgress?>,
    displayTitle: String,
    progressFraction: Float,
    scope: BoxWithConstraintsScope
) {
    val posterHeight = rowHeight - footerHeight
    val posterWidth = scope.maxWidth.coerceAtMost(posterHeight)
    val shape = RoundedCornerShape(7.dp)
    Box(
        modifier = Modifier
            .width(posterWidth)
            .height(posterHeight)
            .clip(shape)
            .background(ShowsCardBackground)
            .border(if (showFocus) 3.dp else 0.dp, if (showFocus) ShowsOrange else Color.Transparent, shape)
    ) {
        if (series.posterUrl.isNotBlank()) {
            AsyncImage(
                model = series.posterUrl,
                contentDescription = displayTitle,
                contentScale = ContentScale.Fit,
                modifier = Modifier.fillMaxSize()
            )
        } else {
            Text(
                text = displayTitle,
                color = if (showFocus) ShowsFocusText else ShowsSecondaryText,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                maxLines = 3,
                modifier = Modifier.align(Alignment.Center)
            )
        }
        if (showContinueProgress && savedProgressOf(savedProgress) != null) {
            LinearProgressIndicator(
                progress = { progressFraction },
                color = ShowsOrange,
                trackColor = Color(0x33000000),
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .height(if (posterOnlyMode) 4.dp else 5.dp)
            )
        }
    }
}
