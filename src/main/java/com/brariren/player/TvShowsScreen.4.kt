/*
 * Renders the TV show category side panel: a title, then a spinner while loading or a lazy list of
 * category cards. Up and Down keys move focus card to card by scrolling the list and calling the
 * card's FocusRequester, and Left hands control back to the caller. When a card gains focus, its
 * id drives two effects: one centres it in the list, and one reports it as selected after a short
 * pause. Three further effects put focus back on the selected category, once for auto focus and
 * again whenever either request counter changes to a positive value.
 */
package com.brariren.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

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
    onCategoryLongPress: (String, String, Boolean, String) -> Unit,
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
    var focusedCategoryId by remember(categories) { mutableStateOf<String?>(null) }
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
            titleColor = ShowsPrimaryText,
            touchBackEnabled = touchBackEnabled,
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
                    // The highlight (active, focusedPreview) follows the selected category, not
                    // the focused one. onUserFocus only records the focused id, and the effects
                    // above then centre it and select it.
                    ProfileEntryCard(
                        modifier = Modifier.onPreviewKeyEvent { event ->
                            if (!interactionEnabled || event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                            // Up and Down are consumed even at either end of the list, so vertical
                            // navigation never leaves the panel.
                            when (event.key) {
                                Key.DirectionUp -> {
                                    requestCategoryFocusAt(index - 1)
                                    true
                                }
                                Key.DirectionDown -> {
                                    requestCategoryFocusAt(index + 1)
                                    true
                                }
                                Key.DirectionLeft -> {
                                    onCategoryLeft()
                                    true
                                }
                                else -> false
                            }
                        },
                        label = category.title,
                        active = categorySelected,
                        focusedPreview = categorySelected,
                        prefix = null,
                        lockPreviewAllowed = categoryRestricted,
                        lockPreviewLabel = "locked",
                        defaultFocus = false,
                        focusRequester = categoryFocusRequesters[category.id],
                        upFocusRequester = null,
                        downFocusRequester = null,
                        leftFocusRequester = null,
                        rightFocusRequester = null,
                        onUserFocus = {
                            focusedCategoryId = category.id
                            onCategoryFocused(category)
                        },
                        onHoldStarted = { previewAllowed, lockLabel ->
                            onCategoryLongPress(category.id, category.title, previewAllowed, lockLabel)
                        },
                        compact = false,
                        height = 52.dp,
                        paddingHorizontal = 12.dp,
                        selectionIndicatorEnabled = !interactionEnabled,
                        noFocusHighlight = false,
                        minFontSizeSp = 9.5f,
                        maxFontSizeSp = 10.5f,
                        uiScale = textScale,
                        onClick = {
                            if (categoryRestricted && unlockedRestrictedCategoryId != category.id) {
                                // A restricted category other than the single unlocked id asks for
                                // an unlock instead of opening.
                                onRestrictedCategoryUnlockRequested(category)
                            } else {
                                onCategoryActivated(category)
                            }
                        }
                    )
                    // The gap between cards scales with the text, so 6 dp at a scale of 1.5
                    // becomes 9 dp.
                    Spacer(modifier = Modifier.height(6.dp * textScale))
                }
            }
        }
    }

}
