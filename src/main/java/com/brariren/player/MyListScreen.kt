/*
 * Shows the user's saved movies and series as a left category rail beside a poster pane that
 * reuses MoviesScreen or TvShowsScreen for the chosen category. Focus is tracked as either
 * CATEGORY (the rail) or POSTER (the pane). Every change is reported through onCategoryChanged and
 * onFocusTargetChanged, so the caller can rebuild the same state later through the initial*
 * parameters. On non-touch devices focus follows the D-pad and the screen requests focus itself.
 * On touch devices taps select a category and focus requests are skipped. The saved lists are read
 * from MovieMyListStore and SeriesMyListStore, and read again whenever focusRestoreRequestId
 * changes.
 */
package com.brariren.player

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Catalog data and loading or error flags are passed straight to whichever pane is shown.
 * focusRestoreRequestId acts as a reset key: a new value reloads both saved lists and resets the
 * poster focus counter.
 */
@Composable
fun MyListScreen(
    session: XtreamSession,
    catalogMovies: List<XtreamMovie> = emptyList(),
    movieCatalogReady: Boolean = false,
    movieCatalogLoading: Boolean = false,
    movieCatalogError: String? = null,
    catalogSeries: List<XtreamSeries> = emptyList(),
    seriesCatalogReady: Boolean = false,
    seriesCatalogLoading: Boolean = false,
    seriesCatalogError: String? = null,
    initialCategory: MyListCategory = MyListCategory.MOVIES,
    initialFocusTarget: MyListFocusTarget = MyListFocusTarget.CATEGORY,
    initialFocusMovieId: Int? = null,
    initialFocusSeriesId: Int? = null,
    focusRestoreRequestId: Int = 0,
    interactionEnabled: Boolean = true,
    posterOnlyMode: Boolean = false,
    onCategoryChanged: (MyListCategory) -> Unit = {},
    onFocusTargetChanged: (MyListFocusTarget) -> Unit = {},
    onMovieFocused: (XtreamMovie) -> Unit = {},
    onSeriesFocused: (XtreamSeries) -> Unit = {},
    onShowNavigationDrawer: () -> Unit = {},
    onMovieSelected: (XtreamMovie) -> Unit = {},
    onSeriesSelected: (XtreamSeries) -> Unit = {}
) {
    val context = LocalContext.current
    val palette = BrarirenThemeState.palette
    val touchDevice = remember(context) { isTouchPlaybackDevice(context) }
    // Keyed on initialCategory, so a different value from the caller replaces the local choice.
    // Otherwise user changes survive recomposition.
    var selectedCategory by remember(initialCategory) { mutableStateOf(initialCategory) }
    var focusTarget by remember(initialFocusTarget) { mutableStateOf(initialFocusTarget) }
    // Read synchronously when the key changes, so the first frame after a restore already shows
    // the saved items before the effect below runs.
    var movies by remember(focusRestoreRequestId) { mutableStateOf(MovieMyListStore.getMovies(context)) }
    var series by remember(focusRestoreRequestId) { mutableStateOf(SeriesMyListStore.getSeries(context)) }
    // Starts at the restore id and is only ever incremented by enterPosterArea. Each new value
    // asks the poster pane to take focus: with restore id 3, opening posters makes it 4.
    var posterFocusRequestId by remember(focusRestoreRequestId) { mutableStateOf(focusRestoreRequestId) }

    // Reload the saved lists whenever a focus restore is requested.
    LaunchedEffect(focusRestoreRequestId) {
        movies = MovieMyListStore.getMovies(context)
        series = SeriesMyListStore.getSeries(context)
    }

    val categoryMovieRequester = remember { FocusRequester() }
    val categoryShowsRequester = remember { FocusRequester() }
    // Lets requestCategoryFocus, which runs from effects and the back handler, see the current
    // interactionEnabled rather than the value captured when the lambda was built.
    val latestInteractionEnabled = rememberUpdatedState(interactionEnabled)

    fun requestCategoryFocus() {
        if (latestInteractionEnabled.value && !touchDevice) {
            // Swallows any exception from requestFocus, such as one thrown when the requester is
            // not yet attached to a composed row.
            runCatching {
                when (selectedCategory) {
                    MyListCategory.MOVIES -> categoryMovieRequester.requestFocus()
                    MyListCategory.TV_SHOWS -> categoryShowsRequester.requestFocus()
                }
            }
        }
    }

    // Reruns when the restore id, interaction flag, category or either list changes. If posters
    // were the target but the current list is empty, focus falls back to the rail so it never
    // lands on an empty pane. For example, removing the last saved movie moves focus to the Movies
    // row.
    LaunchedEffect(focusRestoreRequestId, interactionEnabled, selectedCategory, movies, series) {
        if (interactionEnabled && !touchDevice) {
            if (focusTarget == MyListFocusTarget.POSTER) {
                val hasItems = when (selectedCategory) {
                    MyListCategory.MOVIES -> movies.isNotEmpty()
                    MyListCategory.TV_SHOWS -> series.isNotEmpty()
                }
                if (!hasItems) {
                    focusTarget = MyListFocusTarget.CATEGORY
                    onFocusTargetChanged(MyListFocusTarget.CATEGORY)
                    requestCategoryFocus()
                }
            } else {
                requestCategoryFocus()
            }
        }
    }

    // Disabled while interaction is off, so Back reaches outer handlers. On a non-touch device
    // Back leaves the posters for the rail; from the rail, or on any touch device, it opens the
    // navigation drawer.
    BackHandler(enabled = interactionEnabled) {
        if (focusTarget == MyListFocusTarget.POSTER && !touchDevice) {
            focusTarget = MyListFocusTarget.CATEGORY
            onFocusTargetChanged(MyListFocusTarget.CATEGORY)
            requestCategoryFocus()
        } else {
            onShowNavigationDrawer()
        }
    }

    // Always resets the target to CATEGORY and fires both callbacks, even when the category is
    // unchanged, so the caller's saved state stays in step.
    fun commitCategory(category: MyListCategory) {
        if (selectedCategory != category) {
            selectedCategory = category
        }
        focusTarget = MyListFocusTarget.CATEGORY
        onCategoryChanged(category)
        onFocusTargetChanged(MyListFocusTarget.CATEGORY)
    }

    // Does nothing when the current list is empty. Otherwise it switches to POSTER and bumps the
    // counter that makes the pane grab focus.
    fun enterPosterArea() {
        val hasItems = when (selectedCategory) {
            MyListCategory.MOVIES -> movies.isNotEmpty()
            MyListCategory.TV_SHOWS -> series.isNotEmpty()
        }
        if (!hasItems) return
        focusTarget = MyListFocusTarget.POSTER
        onFocusTargetChanged(MyListFocusTarget.POSTER)
        posterFocusRequestId++
    }

    fun returnToCategoryRail() {
        focusTarget = MyListFocusTarget.CATEGORY
        onFocusTargetChanged(MyListFocusTarget.CATEGORY)
        requestCategoryFocus()
    }

    fun selectMovies() = commitCategory(MyListCategory.MOVIES)

    // The category is committed first, so enterPosterArea checks the movie list and not the
    // previous category's list. The caller therefore sees CATEGORY reported, then POSTER.
    fun openMovies() {
        commitCategory(MyListCategory.MOVIES)
        enterPosterArea()
    }

    fun selectShows() = commitCategory(MyListCategory.TV_SHOWS)

    fun openShows() {
        commitCategory(MyListCategory.TV_SHOWS)
        enterPosterArea()
    }

    Box(modifier = Modifier.fillMaxSize().background(palette.background)) {
        Row(modifier = Modifier.fillMaxSize()) {
            Column(
                modifier = Modifier
                    .width(218.dp)
                    .fillMaxHeight()
                    .background(palette.sidePanel)
                    .padding(horizontal = 12.dp, vertical = 20.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                TouchBackTitle(
                    title = "MY LIST",
                    color = palette.primaryText,
                    enabled = touchDevice && interactionEnabled,
                    onBack = onShowNavigationDrawer
                )
                Spacer(modifier = Modifier.height(18.dp))
                // With a D-pad, just focusing a row selects its category, so moving up or down
                // swaps the pane; Right or Enter opens the posters. On touch devices a tap only
                // selects.
                MyListCategoryRow(
                    title = "Movies",
                    selected = selectedCategory == MyListCategory.MOVIES,
                    focusRequester = categoryMovieRequester,
                    interactionEnabled = interactionEnabled,
                    touchDevice = touchDevice,
                    onFocused = { selectMovies() },
                    onTouchSelected = { selectMovies() },
                    onOpen = { openMovies() }
                )
                Spacer(modifier = Modifier.height(4.dp))
                MyListCategoryRow(
                    title = "TV Shows",
                    selected = selectedCategory == MyListCategory.TV_SHOWS,
                    focusRequester = categoryShowsRequester,
                    interactionEnabled = interactionEnabled,
                    touchDevice = touchDevice,
                    onFocused = { selectShows() },
                    onTouchSelected = { selectShows() },
                    onOpen = { openShows() }
                )
            }

            Box(modifier = Modifier.weight(1f).fillMaxHeight()) {
                when (selectedCategory) {
                    MyListCategory.MOVIES -> {
                        // An explicit initial movie wins; otherwise the first saved movie is used,
                        // and the id is null when the list is empty.
                        val movieId = initialFocusMovieId ?: movies.firstOrNull()?.streamId
                        // Auto focus is off because this screen decides when posters take focus,
                        // through focusRequestId and posterViewActive. The pane's callbacks report
                        // poster focus back as the POSTER target.
                        MoviesScreen(
                            session = session,
                            catalogMovies = catalogMovies,
                            isCatalogReady = movieCatalogReady,
                            isCatalogLoading = movieCatalogLoading,
                            catalogError = movieCatalogError,
                            movieCategoryId = MOVIE_MY_LIST_CATEGORY_ID,
                            initialFocusMovieId = movieId,
                            autoFocusOnLaunch = false,
                            focusRequestId = posterFocusRequestId,
                            posterViewActive = focusTarget == MyListFocusTarget.POSTER,
                            posterListInteractionEnabled = interactionEnabled,
                            posterOnlyMode = posterOnlyMode,
                            showPosterContextLabel = true,
                            onShowCategoryList = { returnToCategoryRail() },
                            onPosterViewOpened = {
                                focusTarget = MyListFocusTarget.POSTER
                                onFocusTargetChanged(MyListFocusTarget.POSTER)
                            },
                            onPosterFocusChanged = { movie ->
                                focusTarget = MyListFocusTarget.POSTER
                                onFocusTargetChanged(MyListFocusTarget.POSTER)
                                onMovieFocused(movie)
                            },
                            onPlayMovie = { movie, _ -> onMovieSelected(movie) }
                        )
                    }
                    MyListCategory.TV_SHOWS -> {
                        // Same choice as for movies: the given series id, else the first saved
                        // series, else null.
                        val seriesId = initialFocusSeriesId ?: series.firstOrNull()?.seriesId
                        TvShowsScreen(
                            session = session,
                            catalogSeries = catalogSeries,
                            catalogReady = seriesCatalogReady,
                            catalogLoading = seriesCatalogLoading,
                            catalogError = seriesCatalogError,
                            initialCategoryId = MY_LIST_CATEGORY_ID,
                            initialFocusSeriesId = seriesId,
                            focusRestoreRequestId = posterFocusRequestId,
                            restorePosterFocusOnRequest = focusTarget == MyListFocusTarget.POSTER,
                            interactionEnabled = interactionEnabled,
                            posterOnlyMode = posterOnlyMode,
                            myListOnlyMode = true,
                            onEmbeddedReturnToCategories = { returnToCategoryRail() },
                            onContentFocusEntered = {
                                focusTarget = MyListFocusTarget.POSTER
                                onFocusTargetChanged(MyListFocusTarget.POSTER)
                            },
                            onSeriesFocused = { show ->
                                focusTarget = MyListFocusTarget.POSTER
                                onFocusTargetChanged(MyListFocusTarget.POSTER)
                                onSeriesFocused(show)
                            },
                            onSeriesSelected = { show, _, _ -> onSeriesSelected(show) }
                        )
                    }
                }
            }
        }
    }
}

/**
 * One entry in the category rail. The background gives priority to the focus highlight, then the
 * selected colour, then none.
 */
@Composable
private fun MyListCategoryRow(
    title: String,
    selected: Boolean,
    focusRequester: FocusRequester,
    interactionEnabled: Boolean,
    touchDevice: Boolean,
    onFocused: () -> Unit,
    onTouchSelected: () -> Unit,
    onOpen: () -> Unit
) {
    val palette = BrarirenThemeState.palette
    val focused = remember { mutableStateOf(false) }
    // The focus highlight is never drawn on touch devices, even if the row holds focus.
    val showFocus = focused.value && !touchDevice
    val background = when {
        showFocus -> palette.focusSurface
        selected -> palette.control
        else -> Color.Transparent
    }
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(40.dp)
            .focusRequester(focusRequester)
            .background(background, RoundedCornerShape(6.dp))
            .onFocusChanged {
                // Focus counts only while interaction is enabled. onFocused fires only on
                // non-touch devices, so focus changes on touch devices never switch the category.
                focused.value = interactionEnabled && it.isFocused
                if (focused.value && !touchDevice) onFocused()
            }
            .onKeyEvent { event ->
                if (!interactionEnabled) false
                else when {
                    // Right acts on key down. Center and Enter act only on key up, so their
                    // key-down events return false and are not consumed here. Both handled cases
                    // return true to stop the event from moving focus further.
                    event.type == KeyEventType.KeyDown && event.key == Key.DirectionRight -> {
                        onOpen()
                        true
                    }
                    event.type == KeyEventType.KeyUp && (event.key == Key.DirectionCenter || event.key == Key.Enter) -> {
                        onOpen()
                        true
                    }
                    else -> false
                }
            }
            .pointerInput(interactionEnabled, touchDevice, title) {
                if (interactionEnabled && touchDevice) {
                    detectTapGestures(onTap = { onTouchSelected() })
                }
            }
            .focusable(interactionEnabled)
            .padding(horizontal = 12.dp),
        contentAlignment = Alignment.CenterStart
    ) {
        // The text is bold when the row is focused or selected, but uses the focus colour only
        // while the highlight is shown.
        Text(
            text = title,
            color = if (showFocus) palette.focusText else palette.primaryText,
            fontSize = 15.sp,
            fontWeight = if (showFocus || selected) FontWeight.Bold else FontWeight.Normal
        )
    }
}
