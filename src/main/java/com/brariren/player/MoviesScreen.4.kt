/*
 * Builds the category side panel of the movies browse screen, with one focusable tab button per
 * category for D-pad and touch input. MovieCategoriesPanel owns a FocusRequester for each category
 * and a shared focused-id state. categoryListContent writes into that state as items gain focus,
 * and a debounced effect turns the focus where it settles into a selection. Key presses move focus
 * through focusCategoryAt, which scrolls the LazyColumn before it requests focus. Several effects
 * call restoreSelectedCategoryFocus to put focus back on the selected category when the panel
 * becomes interactive or a request counter changes. Restricted categories are never selected by
 * focus alone: activating a locked one asks for an unlock instead.
 */
package com.brariren.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Adds one keyed FocusTabButton per category and routes its D-pad, click and long-press input to
 * the panel's callbacks. Its only state change is writing the focused id into
 * focusedCategoryIdState.
 */
private fun LazyListScope.categoryListContent(
    categories: List<MovieBrowseCategory>,
    textScale: Float,
    selectedCategory: MovieBrowseCategory?,
    categoryFocusRequesters: Map<String, FocusRequester>,
    interactionEnabled: Boolean,
    isCategoryRestricted: (MovieBrowseCategory) -> Boolean,
    onCategoryLongPress: (String, String, Boolean, String) -> Unit,
    focusedCategoryIdState: MutableState<String?>,
    onCategoryFocused: (MovieBrowseCategory) -> Unit,
    requestCategoryFocusAt: (Int) -> Unit,
    unlockedRestrictedCategoryId: String?,
    onCategoryActivated: (MovieBrowseCategory) -> Unit,
    onCategoryLeft: () -> Unit,
    onRestrictedCategoryUnlockRequested: (MovieBrowseCategory) -> Unit
) {
    // Items are keyed by category id, so ids must be unique within the list.
    itemsIndexed(categories, key = { _, category -> category.id }) { index, category ->
            val isSelected = category.id == selectedCategory?.id
            // getValue throws if an id has no requester, so it relies on the panel building the
            // map from this same categories list. On long press the button passes "movies", the
            // id, a flag that is true for adult or restricted categories, and the label.
            FocusTabButton(
                text = category.label,
                isSelected = isSelected,
                modifier = Modifier.padding(bottom = 10.dp),
                textScale = textScale,
                focusRequester = categoryFocusRequesters.getValue(category.id),
                locked = isCategoryRestricted(category),
                focusEnabled = interactionEnabled,
                onLongPress = {
                    onCategoryLongPress("movies", category.id, category.isAdult || isCategoryRestricted(category), category.label)
                },
                onFocused = {
                    focusedCategoryIdState.value = category.id
                    onCategoryFocused(category)
                },
                onKeyEvent = { event ->
                    when {
                        // Navigation keys react on KeyDown, so a held key repeats the move, while
                        // activation further down reacts on KeyUp.
                        event.key == Key.DirectionUp && event.type == KeyEventType.KeyDown -> {
                            // On any item but the first, this goes through requestCategoryFocusAt,
                            // which scrolls the list before focusing the previous item.
                            if (index > 0) {
                                requestCategoryFocusAt(index - 1)
                                true
                            } else {
                                // On the first item with a selection present, focus is requested
                                // again on this same item without scrolling, because a null
                                // listState and scope take the direct path in focusCategoryAt.
                                // With no selection nothing is requested.
                                selectedCategory?.let {
                                    focusCategoryAt(
                                        enabled = interactionEnabled,
                                        categories = categories,
                                        categoryFocusRequesters = categoryFocusRequesters,
                                        listState = null,
                                        coroutineScope = null,
                                        index = index
                                    )
                                }
                                // Leaving the event unconsumed lets the default focus search or
                                // outer handlers still act on Up from the first item.
                                false
                            }
                        }

                        event.key == Key.DirectionDown && event.type == KeyEventType.KeyDown -> {
                            if (index < categories.lastIndex) {
                                requestCategoryFocusAt(index + 1)
                            }
                            // Down on the last category is consumed so focus stays in the list.
                            true
                        }

                        (event.key == Key.Enter || event.key == Key.DirectionCenter || event.key == Key.Spacebar) && event.type == KeyEventType.KeyUp -> {
                            // A restricted category counts as open only when its id equals
                            // unlockedRestrictedCategoryId. Otherwise Enter asks for an unlock
                            // instead of activating, and the click handler below follows the same
                            // rule.
                            if (isCategoryRestricted(category) && unlockedRestrictedCategoryId != category.id) {
                                onRestrictedCategoryUnlockRequested(category)
                            } else {
                                onCategoryActivated(category)
                            }
                            true
                        }

                        // Left is always consumed, so the default focus search never moves left
                        // from a category; onCategoryLeft decides where focus goes.
                        event.key == Key.DirectionLeft && event.type == KeyEventType.KeyDown -> {
                            onCategoryLeft()
                            true
                        }

                        else -> false
                    }
                },
                onClick = {
                    if (isCategoryRestricted(category) && unlockedRestrictedCategoryId != category.id) {
                        onRestrictedCategoryUnlockRequested(category)
                    } else {
                        onCategoryActivated(category)
                    }
                }
            )
    }
}

/**
 * Reading the value during composition subscribes the caller, so the panel recomposes whenever an
 * item reports focus and the new id can key the selection effect.
 */
private fun readFocusedCategoryId(
    focusedCategoryIdState: MutableState<String?>
): String? {
    return focusedCategoryIdState.value
}

/**
 * Moves focus to the category at index. When both listState and coroutineScope are given, it
 * launches a coroutine that animates the list to the item and requests focus only after the
 * scroll, so the target is laid out first. If either is null, focus is requested directly. Nothing
 * happens when disabled or when index is out of range, e.g. index 5 in a list of 5.
 */
private fun focusCategoryAt(
    enabled: Boolean,
    categories: List<MovieBrowseCategory>,
    categoryFocusRequesters: Map<String, FocusRequester>,
    listState: LazyListState?,
    coroutineScope: CoroutineScope?,
    index: Int
) {
    if (!enabled) {
        return
    }

    categories.getOrNull(index)?.let { category ->
        listState?.let { nonNullListState ->
            coroutineScope?.launch {
                nonNullListState.animateScrollToItem(index = index)
                categoryFocusRequesters[category.id]?.requestFocus()
            }
        } ?: run { categoryFocusRequesters[category.id]?.requestFocus() }
    }
}

/**
 * Scrolls instantly to the selected category and requests its focus. The category is looked up by
 * id in the current list, so an older object with the same id still matches. Returns true only
 * when enabled and the selection is present; a null selection, a missing id or enabled false give
 * false.
 */
private suspend fun restoreSelectedCategoryFocus(
    enabled: Boolean,
    selectedCategory: MovieBrowseCategory?,
    categories: List<MovieBrowseCategory>,
    listState: LazyListState,
    categoryFocusRequesters: Map<String, FocusRequester>
): Boolean {
    if (!enabled) {
        return false
    }

    val focusedSelectedCategory = selectedCategory?.let { category ->
        categories.find { it.id == category.id }?.also { categoryForFocus ->
            listState.scrollToItem(index = categories.indexOf(categoryForFocus))
            categoryFocusRequesters[categoryForFocus.id]?.requestFocus()
        }
    }

    return focusedSelectedCategory != null
}

/**
 * Category side panel: title, loading indicator and the focusable category list.
 */
@Composable
private fun MovieCategoriesPanel(
    listState: LazyListState,
    categories: List<MovieBrowseCategory>,
    panelWidth: Dp,
    textScale: Float,
    selectedCategory: MovieBrowseCategory?,
    isLoading: Boolean,
    restorePosterFocus: Boolean,
    navigationRailVisible: Boolean,
    focusRequestId: Int,
    externalFocusRequestId: Int,
    interactionEnabled: Boolean,
    touchBackEnabled: Boolean,
    onTouchBack: () -> Unit,
    onCategoryLeft: () -> Unit,
    isCategoryRestricted: (MovieBrowseCategory) -> Boolean,
    unlockedRestrictedCategoryId: String?,
    onCategoryLongPress: (String, String, Boolean, String) -> Unit,
    onCategoryFocused: (MovieBrowseCategory) -> Unit,
    onRestrictedCategoryUnlockRequested: (MovieBrowseCategory) -> Unit,
    onCategorySelected: (MovieBrowseCategory) -> Unit,
    onCategoryActivated: (MovieBrowseCategory) -> Unit
) {
    // Rebuilt whenever the categories list changes; LinkedHashMap keeps list order.
    val categoryFocusRequesters = remember(categories) { categories.associateTo(LinkedHashMap<String, FocusRequester>()) { it.id to FocusRequester() } }
    // Reset to false for each new categories list, so every list gets its own initial focus
    // restore.
    val initialCategoryFocusHandled = remember(categories) { mutableStateOf(false) }
    // Starts as null for each new list, so the selection effect waits until some item actually
    // gains focus.
    val focusedCategoryIdState = remember(categories) { mutableStateOf<String?>(null) }
    // Scoped to this composable, so pending scroll-and-focus coroutines are cancelled when the
    // panel leaves composition.
    val categoryFocusScope = rememberCoroutineScope()
    // Remembered so items get the same lambda across recompositions. It is rebuilt when any
    // captured input changes, so it never keeps an old interactionEnabled value or an old list.
    val requestCategoryFocusAt: (Int) -> Unit = remember(interactionEnabled, categories, categoryFocusRequesters, listState, categoryFocusScope) {
        { index ->
            focusCategoryAt(
                enabled = interactionEnabled,
                categories = categories,
                categoryFocusRequesters = categoryFocusRequesters,
                listState = listState,
                coroutineScope = categoryFocusScope,
                index = index
            )
        }
    }
    val focusedCategoryId = readFocusedCategoryId(focusedCategoryIdState)
    val selectedCategoryId = selectedCategory?.id

    // Selects the focused category after a short pause unless it is still locked.
    LaunchedEffect(focusedCategoryId, categories, selectedCategoryId) {
        val categoryId = readFocusedCategoryId(focusedCategoryIdState) ?: return@LaunchedEffect
        // The focused category is already the selection, so there is nothing to do.
        if (categoryId == selectedCategory?.id) {
            return@LaunchedEffect
        }
        // Debounce: if focus moves to another item, focusedCategoryId changes, which cancels this
        // effect during the delay and starts a new one. Pressing Down three times within 150 ms
        // selects only the third category.
        delay(150)
        // The id is resolved against the current list; if it is no longer there, nothing is
        // selected.
        val category = categories.firstOrNull { it.id == categoryId } ?: return@LaunchedEffect
        // A locked category is skipped here; the user has to activate it, which requests an
        // unlock.
        if (isCategoryRestricted(category) && unlockedRestrictedCategoryId != category.id) {
            return@LaunchedEffect
        }
        onCategorySelected(category)
    }

    // Initial focus restore, which succeeds at most once per categories list.
    LaunchedEffect(
        categories,
        selectedCategoryId,
        interactionEnabled,
        navigationRailVisible,
        restorePosterFocus
    ) {
        // Waits until the panel is interactive, the navigation rail is hidden, poster focus is not
        // being restored, and there is a non-empty list with a selection.
        if (interactionEnabled &&
            !initialCategoryFocusHandled.value &&
            !navigationRailVisible &&
            !restorePosterFocus &&
            categories.isNotEmpty() &&
            selectedCategory != null) {
            // The flag stores the result, so a failed attempt is tried again whenever any key
            // changes. An attempt fails when the selection is not in the list or touchBackEnabled
            // is false.
            initialCategoryFocusHandled.value = restoreSelectedCategoryFocus(
                enabled = touchBackEnabled,
                selectedCategory = selectedCategory,
                categories = categories,
                listState = listState,
                categoryFocusRequesters = categoryFocusRequesters
            )
        }
    }

    // Restores focus each time the rail hides, interaction turns on or poster restore ends. Unlike
    // the effect above, it ignores initialCategoryFocusHandled and also runs on first composition.
    LaunchedEffect(
        navigationRailVisible,
        interactionEnabled,
        restorePosterFocus
    ) {
        if (interactionEnabled && !navigationRailVisible && !restorePosterFocus) {
            restoreSelectedCategoryFocus(
                enabled = touchBackEnabled,
                selectedCategory = selectedCategory,
                categories = categories,
                listState = listState,
                categoryFocusRequesters = categoryFocusRequesters
            )
        }
    }

    // focusRequestId works as a counter, and 0 means no request. Going from 0 to 1 restores focus
    // once, and recomposing with 1 again does nothing. Toggling interactionEnabled while it is
    // still 1 restores focus again.
    LaunchedEffect(
        focusRequestId,
        interactionEnabled
    ) {
        if (interactionEnabled && focusRequestId > 0) {
            restoreSelectedCategoryFocus(
                enabled = touchBackEnabled,
                selectedCategory = selectedCategory,
                categories = categories,
                listState = listState,
                categoryFocusRequesters = categoryFocusRequesters
            )
        }
    }

    // Same counter rule for externalFocusRequestId, kept as a separate key so either source can
    // trigger a restore on its own.
    LaunchedEffect(
        externalFocusRequestId,
        interactionEnabled
    ) {
        if (interactionEnabled && externalFocusRequestId > 0) {
            restoreSelectedCategoryFocus(
                enabled = touchBackEnabled,
                selectedCategory = selectedCategory,
                categories = categories,
                listState = listState,
                categoryFocusRequesters = categoryFocusRequesters
            )
        }
    }

    Column(
        modifier = Modifier
            .width(panelWidth)
            .fillMaxHeight()
            .background(MoviesSidePanel)
            .padding(horizontal = 12.dp, vertical = 20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The back button is shown only when touchBackEnabled is true.
        TouchBackTitle(
            text = "Movies",
            color = MoviesPrimaryText,
            showBackButton = touchBackEnabled,
            onBack = onTouchBack
        )
        Spacer(modifier = Modifier.height(18.dp))

        // While loading, the spinner replaces the list entirely, so no category item or its
        // requester is in composition.
        if (isLoading) {
            Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = MoviesOrange)
            }
        } else {
            // Uses the caller's listState, so the scrolls in focusCategoryAt and
            // restoreSelectedCategoryFocus move this column.
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                state = listState
            ) {
                categoryListContent(
                    categories = categories,
                    textScale = textScale,
                    selectedCategory = selectedCategory,
                    categoryFocusRequesters = categoryFocusRequesters,
                    interactionEnabled = interactionEnabled,
                    isCategoryRestricted = isCategoryRestricted,
                    onCategoryLongPress = onCategoryLongPress,
                    focusedCategoryIdState = focusedCategoryIdState,
                    onCategoryFocused = onCategoryFocused,
                    requestCategoryFocusAt = requestCategoryFocusAt,
                    unlockedRestrictedCategoryId = unlockedRestrictedCategoryId,
                    onCategoryActivated = onCategoryActivated,
                    onCategoryLeft = onCategoryLeft,
                    onRestrictedCategoryUnlockRequested = onRestrictedCategoryUnlockRequested
                )
            }
        }
    }
}
