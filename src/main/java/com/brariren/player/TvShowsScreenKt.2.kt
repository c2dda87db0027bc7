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
package com.brariren.player

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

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
            listOf(TvBrowseCategory(LocalMyListCategoryId, "TV Shows"))
        } else {
            listOf(
                TvBrowseCategory(ContinueWatchingCategoryId, "Continue Watching")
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
    var selectedCategory by remember(session, myListOnlyMode) {
        mutableStateOf(
            initialBrowseCategories.firstOrNull { it.id == initialCategoryId }
                ?: initialBrowseCategories.firstOrNull { it.name.equals("All TV Shows", ignoreCase = true) }
                ?: initialBrowseCategories.firstOrNull()
        )
    }
    // Category that last received focus in the panel; together with the unlocked id below it
    // decides whether the content area is blanked.
    var focusedCategoryForRestriction by remember(session) { mutableStateOf<TvBrowseCategory?>(null) }
    // Id of the one restricted category the PIN has opened; it is cleared on back, when the rail
    // is requested, and when focus moves to another category.
    var unlockedRestrictedCategoryId by remember(session) { mutableStateOf<String?>(null) }
    // Non-null while the PIN prompt is open; while it is set, panel interaction is also switched
    // off.
    var pendingRestrictedCategoryUnlock by remember(session) { mutableStateOf<TvBrowseCategory?>(null) }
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
    var posterAreaHasFocus by remember { mutableStateOf(initialFocusSeriesId != null) }
    // Counters bumped to ask the panel or the grid to take focus; each bump is a new request, even
    // when the target has not changed.
    var categoryFocusRequestId by remember { mutableStateOf(0) }
    var posterEntryFocusRequestId by remember { mutableStateOf(0) }
    // Series and category that the next poster entry aims at; the category is checked against the
    // selection before the entry request reaches the grid.
    var posterEntryTargetSeriesId by remember(session) { mutableStateOf<Int?>(null) }
    var posterEntryCategoryId by remember(session) { mutableStateOf<String?>(null) }
    // Re-evaluated whenever a new restore request id arrives: id 3, with
    // restorePosterFocusOnRequest set and a series id to focus, starts pending, while id 0 never
    // does.
    var posterRestorePending by remember(focusRestoreRequestId, restorePosterFocusOnRequest) {
        mutableStateOf(restorePosterFocusOnRequest && focusRestoreRequestId > 0 && initialFocusSeriesId != null)
    }
    // Holds focus while a poster restore is pending so it doesn't land on a category.
    val posterRestoreParkingRequester = remember { FocusRequester() }
    // Last restore request that finished in the grid; it keeps the restore effect from re-arming
    // the same request when that effect relaunches on a category list change.
    var handledBrowseRestoreRequestId by remember { mutableStateOf(0) }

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
            val myListCategory = TvBrowseCategory(LocalMyListCategoryId, "TV Shows")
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
                add(TvBrowseCategory(ContinueWatchingCategoryId, "Continue Watching"))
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
        if (category.id == ContinueWatchingCategoryId) {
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
        if (category.id == LocalMyListCategoryId) {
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
                browseTextScale,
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
                    unlockedRestrictedCategoryId = null
                    pendingRestrictedCategoryUnlock = null
                    focusedCategoryForRestriction = null
                    onShowNavigationRail()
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
                { category -> pendingRestrictedCategoryUnlock = category },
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
                        browseTextScale,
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
                                    LocalMyListCategoryId -> "My list is empty."
                                    ContinueWatchingCategoryId -> "Nothing to continue watching yet."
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
                                selectedCategory?.id == ContinueWatchingCategoryId,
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
                                    handledBrowseRestoreRequestId = focusRestoreRequestId
                                    posterRestorePending = false
                                },
                                {
                                    // Leaving the grid clears the restore and entry state; in
                                    // embedded mode control goes back to the caller, otherwise
                                    // focus is requested on the categories.
                                    posterRestorePending = false
                                    posterAreaHasFocus = false
                                    posterEntryCategoryId = null
                                    if (myListOnlyMode) {
                                        onEmbeddedReturnToCategories()
                                    } else {
                                        selectedCategory?.let { onCategoryChanged(it.id) }
                                        categoryFocusRequestId += 1
                                        onCategoryFocusEntered()
                                    }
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
                pendingRestrictedCategoryUnlock = null
                categoryFocusRequestId += 1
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

/**
 * Local category ids that the series effect and the empty-state text check to pick a local source
 * instead of the catalog.
 */
private const val ContinueWatchingCategoryId = "__brariren_recent_shows__"
private const val LocalMyListCategoryId = "__brariren_my_list__"
