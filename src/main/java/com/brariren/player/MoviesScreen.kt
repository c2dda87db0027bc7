/*
 * The movie browse screen, MoviesScreen, and its parts, each under its own header below: theme
 * colors, constants and small helpers, the screen, its state accessors and handler builders, the
 * hero preview, the category panel and rows, the poster grid and cards, and the poster focus
 * helpers. The colors are getters, so each read takes the current theme palette instead of a
 * value fixed when the file loads.
 */
package com.brariren.player

import androidx.compose.foundation.basicMarquee
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay
import java.util.Locale
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.foundation.background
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import android.view.ViewConfiguration
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.Job
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.coerceAtLeast
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import coil3.request.ImageRequest
import coil3.request.crossfade
import android.content.Context
import androidx.compose.foundation.border
import kotlin.comparisons.minOf
import kotlin.ranges.coerceAtLeast

private val MoviesBackground get() = BrarirenThemeState.palette.background
private val MoviesSidePanel get() = BrarirenThemeState.palette.sidePanel
private val MoviesCardBackground get() = BrarirenThemeState.palette.card
private val MoviesSelectedSurface get() = BrarirenThemeState.palette.control
private val MoviesOrange get() = BrarirenThemeState.palette.accent
private val MoviesFocusSurface get() = BrarirenThemeState.palette.focusSurface
private val MoviesFocusText get() = BrarirenThemeState.palette.focusText
private val MoviesPrimaryText get() = BrarirenThemeState.palette.primaryText
private val MoviesSecondaryText get() = BrarirenThemeState.palette.secondaryText
private val MoviesBorder get() = BrarirenThemeState.palette.border

private const val MOVIE_CATEGORY_LONG_PRESS_MS = 1_000L
internal const val MOVIE_MY_LIST_CATEGORY_ID = "__brariren_movie_my_list__"
internal const val RECENT_MOVIES_CATEGORY_ID = "__brariren_recent_movies__"
private const val MOVIE_POSTER_COLUMNS = 5

/**
 * Leaves the modifier unchanged when inactive; otherwise the text scrolls without end.
 */
private fun Modifier.marqueeWhen(active: Boolean): Modifier =
    if (active) basicMarquee(iterations = Int.MAX_VALUE) else this

// Retries focus requests one frame apart, since the target may not be attached yet.
internal suspend fun requestMovieFocusReliably(requester: FocusRequester?, attempts: Int = 8): Boolean {
    if (requester == null) return false
    // At least one attempt runs even when attempts is zero or negative, and a request that throws
    // counts as a miss.
    repeat(attempts.coerceAtLeast(1)) {
        if (runCatching { requester.requestFocus() }.getOrDefault(false)) return true
        delay(16L)
    }
    return false
}

private fun movieBrowseFormatRating(value: String): String {
    // A comma decimal is accepted, so "8,46" becomes 8.46 and prints as "8.5"; text that does not
    // parse shows "0.0".
    val parsed = value.trim().replace(",", ".").toDoubleOrNull()
    return if (parsed != null) String.format(Locale.US, "%.1f", parsed) else "0.0"
}

/**
 * Commas and pipes become slashes with single spaces, so "Drama,Comedy| War" becomes "Drama /
 * Comedy / War".
 */
private fun movieBrowseDisplayGenre(value: String): String =
    value.replace(",", " / ")
        .replace("|", " / ")
        .replace(Regex("\\s*/\\s*"), " / ")
        .replace(Regex("\\s+"), " ")
        .trim()

/**
 * One entry of the category panel: a provider category, or one of the local entries (Continue
 * Watching and My List) whose ids start with "__brariren_". label is the name as shown, with
 * provider tags such as "UK:" dropped; isAll marks the provider's All Movies entry.
 */
internal data class MovieBrowseCategory(val id: String, val name: String, val isAll: Boolean = false) {
    val label: String get() = stripCategoryDisplayTags(name)
}

/**
 * The movie browse screen: the category panel on the left and, on the right, the hero preview of
 * the focused movie over the five-column poster grid, or a blank panel while a restricted category
 * is locked. Categories come from the caller or from getMovieCategories, without hidden names, and
 * are headed by the local Continue Watching and My List entries. Movies come from the caller's
 * catalog (Continue Watching from recentWatchedIds, or the recent ids PlaylistSettings keeps when
 * the caller passes none; My List from MovieMyListStore). onProviderCategoriesLoaded gets the names
 * of fetched provider categories. With showPosterContextLabel the screen is embedded in a screen
 * that owns the category rail (My List): the panel is left out and only the My List movies show.
 * focusRequestId works as a counter: a new
 * value asks for focus, on the posters (restoring initialFocusMovieId) while posterViewActive is
 * set, otherwise on the selected category. onPosterViewOpened reports that focus entered the
 * screen's content; onPlayMovie receives the movie and whether its category is restricted.
 */
@Composable
fun MoviesScreen(
    session: XtreamSession,
    providerCategories: List<XtreamCategory> = emptyList(),
    categoryListState: LazyListState = rememberLazyListState(),
    posterGridState: LazyGridState = rememberLazyGridState(),
    catalogMovies: List<XtreamMovie> = emptyList(),
    isCatalogReady: Boolean = false,
    isCatalogLoading: Boolean = false,
    catalogError: String? = null,
    movieCategoryId: String? = null,
    initialFocusMovieId: Int? = null,
    recentWatchedIds: List<Int>? = null,
    hiddenCategoryNames: List<String> = emptyList(),
    restrictedCategoryNames: List<String> = emptyList(),
    navigationRailVisible: Boolean = false,
    autoFocusOnLaunch: Boolean = true,
    focusRequestId: Int = 0,
    posterViewActive: Boolean = false,
    posterListInteractionEnabled: Boolean = true,
    posterOnlyMode: Boolean = false,
    showPosterContextLabel: Boolean = false,
    onShowCategoryList: () -> Unit = ::ignoreShowCategoryList,
    onProviderCategoriesLoaded: (List<String>) -> Unit = ::onListReceived,
    onCategoryChanged: (String) -> Unit = ::onStringReceived,
    onCategoryFocusEntered: () -> Unit = ::ignoreCategoryFocusEntered,
    onCategoryLongPress: (String, String, Boolean, String?) -> Unit = ::onTwoStringsFlag,
    onPosterViewOpened: () -> Unit = ::ignorePosterViewOpened,
    onPosterFocusChanged: (XtreamMovie) -> Unit = ::onMovieReceived,
    onShowNavigationRail: () -> Unit = ::ignoreShowNavigationRail,
    onPlayMovie: (XtreamMovie, Boolean) -> Unit = ::onMovieFlag
) {
    val context = LocalContext.current
    val touchDevice = remember(context) { isTouchPlaybackDevice(context) }
    // The appearance's font size scales the category names and the preview's texts.
    val fontScale = remember(context) { AppearanceSettingsStore.get(context).textScale }
    val myListOnlyMode = showPosterContextLabel
    // The unlock outlives this composition for the same session, so returning from the player
    // keeps the category open.
    val restrictedUnlockSessionIdentity = session.hashCode()
    val recentCategory = MovieBrowseCategory(RECENT_MOVIES_CATEGORY_ID, "Continue Watching")
    val myListCategory = MovieBrowseCategory(MOVIE_MY_LIST_CATEGORY_ID, if (myListOnlyMode) "Movies" else "My List")
    val catalogMoviesByCategory = remember(catalogMovies) { catalogMovies.groupBy { it.categoryId } }
    val categoriesState = remember(session, myListOnlyMode) {
        mutableStateOf(if (myListOnlyMode) listOf(myListCategory) else listOf(recentCategory, myListCategory))
    }
    val selectedCategoryState = remember(session, myListOnlyMode) {
        mutableStateOf<MovieBrowseCategory?>(categoriesState.value.firstOrNull { it.id == movieCategoryId })
    }
    val focusedCategoryForRestrictionState = remember(session) { mutableStateOf<MovieBrowseCategory?>(null) }
    val unlockedRestrictedCategoryIdState = remember(session) {
        mutableStateOf(RestrictedMovieBrowseUnlockSession.restoredCategoryId(restrictedUnlockSessionIdentity))
    }
    val pendingRestrictedCategoryUnlockState = remember(session) { mutableStateOf<MovieBrowseCategory?>(null) }
    val moviesState = remember(session) { mutableStateOf<List<XtreamMovie>>(emptyList()) }
    val moviesCategoryIdState = remember(session) { mutableStateOf<String?>(null) }
    val myListIdsState = remember(session) { mutableStateOf(MovieMyListStore.getIds(context)) }
    val myListMoviesState = remember(session) { mutableStateOf(MovieMyListStore.getMovies(context)) }
    val recentMovieIdsState = remember(session) { mutableStateOf<List<Int>>(emptyList()) }
    val categoriesLoadingState = remember(session) { mutableStateOf(providerCategories.isEmpty() && !myListOnlyMode) }
    val moviesLoadingState = remember(session) { mutableStateOf(false) }
    val errorMessageState = remember(session) { mutableStateOf<String?>(null) }
    val previewMovieState = remember(session) { mutableStateOf<XtreamMovie?>(null) }
    val previewInfoCacheState = remember(session) { mutableStateOf<Map<Int, XtreamMovieInfo>>(emptyMap()) }
    val posterAreaHasFocusState = remember { mutableStateOf(posterViewActive && initialFocusMovieId != null) }
    val categoryFocusRequestIdState = remember { mutableStateOf(0) }
    val posterEntryFocusRequestIdState = remember { mutableStateOf(0) }
    val posterEntryTargetMovieIdState = remember(session) { mutableStateOf<Int?>(null) }
    val posterEntryCategoryIdState = remember(session) { mutableStateOf<String?>(null) }
    // A new request id with posterViewActive and a movie to aim at asks the grid to restore poster
    // focus; the panel takes no input until it is handled.
    val posterRestorePendingState = remember(focusRequestId, posterViewActive) {
        mutableStateOf(posterViewActive && focusRequestId > 0 && initialFocusMovieId != null)
    }
    val handledBrowseRestoreRequestIdState = remember { mutableStateOf(0) }

    // Saved lists and recent ids are read again for each session and each focus request, so a
    // movie watched or saved meanwhile shows on return.
    LaunchedEffect(session, focusRequestId, recentWatchedIds) {
        myListIdsState.replaceMyListIds(MovieMyListStore.getIds(context))
        myListMoviesState.replaceMyListMovies(MovieMyListStore.getMovies(context))
        recentMovieIdsState.value = recentWatchedIds ?: PlaylistSettings.getRecentMovieIds(context)
    }

    BackHandler(enabled = posterListInteractionEnabled && !navigationRailVisible && !myListOnlyMode) {
        captureCategoryFocusListener(
            onCategoryFocusEntered, restrictedUnlockSessionIdentity, onShowNavigationRail,
            posterAreaHasFocusState, posterRestorePendingState, posterEntryCategoryIdState, selectedCategoryState,
            onCategoryChanged, categoryFocusRequestIdState, unlockedRestrictedCategoryIdState,
            pendingRestrictedCategoryUnlockState, focusedCategoryForRestrictionState
        )()
    }

    // Rebuilds the categories: the local entries first, then the provider's without hidden names.
    // The selection survives a reload when it is still listed; otherwise movieCategoryId, then All
    // Movies, then the first entry is selected.
    LaunchedEffect(session, hiddenCategoryNames, myListOnlyMode, providerCategories) {
        errorMessageState.replaceErrorMessage(null)
        if (myListOnlyMode) {
            categoriesState.replaceCategories(listOf(myListCategory))
            selectedCategoryState.replaceSelectedCategory(myListCategory)
            categoriesLoadingState.replaceCategoriesLoading(false)
            onCategoryChanged(myListCategory.id)
            return@LaunchedEffect
        }
        categoriesLoadingState.replaceCategoriesLoading(providerCategories.isEmpty())
        val result = if (providerCategories.isNotEmpty()) {
            Result.success(providerCategories)
        } else {
            XtreamApi.getMovieCategories(session)
        }
        val apiCategories = result.getOrNull()
        if (apiCategories != null) {
            if (providerCategories.isEmpty() && apiCategories.isNotEmpty()) {
                onProviderCategoriesLoaded(apiCategories.map { it.name })
            }
            val browseCategories = listOf(recentCategory, myListCategory) + apiCategories
                .filter { category -> hiddenCategoryNames.none { it.equals(category.name, ignoreCase = true) } }
                .map { MovieBrowseCategory(it.id, it.name, it.isAll) }
            categoriesState.replaceCategories(browseCategories)
            val selected = browseCategories.firstOrNull { it.id == selectedCategoryState.currentSelectedCategory()?.id }
                ?: browseCategories.firstOrNull { it.id == movieCategoryId }
                ?: browseCategories.firstOrNull { it.isAll }
                ?: browseCategories.first()
            selectedCategoryState.replaceSelectedCategory(selected)
            onCategoryChanged(selected.id)
        } else {
            errorMessageState.replaceErrorMessage(result.exceptionOrNull()?.message ?: "Unable to load Movie categories.")
        }
        categoriesLoadingState.replaceCategoriesLoading(false)
    }

    // Fills the grid for the selected category; each branch sets the movies, the category they
    // belong to, the preview and the loading flag together.
    LaunchedEffect(
        session,
        selectedCategoryState.currentSelectedCategory()?.id,
        recentMovieIdsState.value,
        myListIdsState.currentMyListIds(),
        myListMoviesState.currentMyListMovies(),
        isCatalogReady,
        catalogMovies,
        posterOnlyMode
    ) {
        val category = selectedCategoryState.currentSelectedCategory() ?: return@LaunchedEffect
        errorMessageState.replaceErrorMessage(null)
        val loadedMovies = when {
            // Continue Watching follows the recent ids, newest first, looked up in the catalog
            // and in My List; ids found in neither are left out.
            category.id == RECENT_MOVIES_CATEGORY_ID -> {
                val known = (myListMoviesState.currentMyListMovies() + catalogMovies).associateBy { it.streamId }
                recentMovieIdsState.value.mapNotNull { known[it] }
            }
            category.id == MOVIE_MY_LIST_CATEGORY_ID ->
                myListMoviesState.currentMyListMovies().filter { myListIdsState.currentMyListIds().contains(it.streamId) }
            // Provider categories need the catalog; until it is ready the grid spins, and an
            // error ends the spinner and shows its text.
            !isCatalogReady -> {
                moviesState.replaceMovies(emptyList())
                moviesCategoryIdState.replaceMoviesCategoryId(category.id)
                previewMovieState.replacePreviewMovie(null)
                moviesLoadingState.replaceMoviesLoading(isCatalogLoading || catalogError == null)
                errorMessageState.replaceErrorMessage(catalogError)
                return@LaunchedEffect
            }
            category.isAll -> catalogMovies
            else -> catalogMoviesByCategory[category.id].orEmpty()
        }
        moviesState.replaceMovies(loadedMovies)
        moviesCategoryIdState.replaceMoviesCategoryId(category.id)
        // Poster-only mode has no hero, so it keeps no preview.
        previewMovieState.replacePreviewMovie(
            if (posterOnlyMode) null
            else loadedMovies.firstOrNull { it.streamId == initialFocusMovieId } ?: loadedMovies.firstOrNull()
        )
        moviesLoadingState.replaceMoviesLoading(false)
    }

    // Keyed on the movie, so moving on before the 160 ms delay ends cancels the fetch; only
    // successful fetches are cached.
    LaunchedEffect(previewMovieState.currentPreviewMovie()?.streamId, posterOnlyMode) {
        if (posterOnlyMode) return@LaunchedEffect
        val movie = previewMovieState.currentPreviewMovie() ?: return@LaunchedEffect
        if (previewInfoCacheState.currentPreviewInfoCache().containsKey(movie.streamId)) return@LaunchedEffect
        delay(160L)
        XtreamApi.getMovieInfo(session, movie).getOrNull()?.let { info ->
            previewInfoCacheState.replacePreviewInfoCache(previewInfoCacheState.currentPreviewInfoCache() + (movie.streamId to info))
        }
    }

    // A restore into a category that has loaded no posters ends at once, so the panel is not left
    // without input.
    LaunchedEffect(
        posterRestorePendingState.currentPosterRestorePending(), moviesState.currentMovies(),
        moviesLoadingState.currentMoviesLoading(), moviesCategoryIdState.currentMoviesCategoryId()
    ) {
        if (posterRestorePendingState.currentPosterRestorePending() && moviesState.currentMovies().isEmpty() &&
            !moviesLoadingState.currentMoviesLoading() &&
            moviesCategoryIdState.currentMoviesCategoryId() == selectedCategoryState.currentSelectedCategory()?.id
        ) {
            resetBrowseRestoreState(focusRequestId, handledBrowseRestoreRequestIdState, posterRestorePendingState)
        }
    }

    fun isCategoryRestricted(category: MovieBrowseCategory): Boolean =
        isRestrictedCategory(restrictedCategoryNames, category)

    val selectedCategory = selectedCategoryState.currentSelectedCategory()
    val unlockedRestrictedCategoryId = unlockedRestrictedCategoryIdState.currentUnlockedRestrictedCategoryId()
    val pendingRestrictedCategoryUnlock = pendingRestrictedCategoryUnlockState.currentPendingRestrictedCategoryUnlock()
    // A restricted category shows nothing until it is the unlocked one, whether it is focused or
    // selected.
    val contentLocked = listOfNotNull(focusedCategoryForRestrictionState.currentFocusedCategoryForRestriction(), selectedCategory)
        .any { isCategoryRestricted(it) && unlockedRestrictedCategoryId != it.id }
    val movies = moviesState.currentMovies()

    Row(modifier = Modifier.fillMaxSize().background(MoviesBackground)) {
        if (!myListOnlyMode) {
            MovieCategoriesPanel(
                listState = categoryListState,
                categories = categoriesState.currentCategories(),
                panelWidth = 218.dp,
                textScale = fontScale,
                selectedCategory = selectedCategory,
                isLoading = categoriesLoadingState.currentCategoriesLoading(),
                restorePosterFocus = posterRestorePendingState.currentPosterRestorePending(),
                navigationRailVisible = navigationRailVisible || !autoFocusOnLaunch,
                focusRequestId = categoryFocusRequestIdState.currentCategoryFocusRequestId(),
                externalFocusRequestId = if (posterViewActive) 0 else focusRequestId,
                interactionEnabled = posterListInteractionEnabled &&
                    !posterRestorePendingState.currentPosterRestorePending() && pendingRestrictedCategoryUnlock == null,
                touchBackEnabled = touchDevice,
                onTouchBack = onShowNavigationRail,
                onCategoryLeft = captureResetRestrictedUnlock(
                    restrictedUnlockSessionIdentity, onShowNavigationRail, unlockedRestrictedCategoryIdState,
                    pendingRestrictedCategoryUnlockState, focusedCategoryForRestrictionState
                ),
                // A lambda over the names, so the panel's click and OK handlers (remembered by what
                // they capture) see a restriction added while the screen is shown.
                isCategoryRestricted = { isRestrictedCategory(restrictedCategoryNames, it) },
                unlockedRestrictedCategoryId = unlockedRestrictedCategoryId,
                onCategoryLongPress = onCategoryLongPress,
                onCategoryFocused = captureOnRestrictedCategoryFocused(
                    onCategoryFocusEntered, restrictedUnlockSessionIdentity,
                    unlockedRestrictedCategoryIdState, focusedCategoryForRestrictionState, posterAreaHasFocusState
                ),
                onRestrictedCategoryUnlockRequested = captureOnPendingRestrictedCategory(pendingRestrictedCategoryUnlockState),
                onCategorySelected = captureOnCategorySelected(
                    restrictedUnlockSessionIdentity, onCategoryChanged, unlockedRestrictedCategoryIdState,
                    posterEntryTargetMovieIdState, posterEntryCategoryIdState, selectedCategoryState, previewMovieState
                ),
                onCategoryActivated = captureOnCategorySelectedWithFocus(
                    restrictedUnlockSessionIdentity, initialFocusMovieId, onCategoryChanged, onPosterViewOpened,
                    unlockedRestrictedCategoryIdState, selectedCategoryState, posterEntryTargetMovieIdState,
                    posterEntryCategoryIdState, previewMovieState, posterAreaHasFocusState, posterEntryFocusRequestIdState
                )
            )
        }
        if (contentLocked) {
            Box(modifier = Modifier.fillMaxHeight().weight(1f).background(MoviesBackground))
        } else {
            Column(modifier = Modifier.fillMaxHeight().weight(1f).background(MoviesBackground)) {
                val headerTitle = selectedCategory?.label ?: "Movies"
                if (!posterOnlyMode) {
                    val previewMovie = previewMovieState.currentPreviewMovie()
                    MovieHeroPreview(
                        movie = previewMovie,
                        info = previewMovie?.let { previewInfoCacheState.currentPreviewInfoCache()[it.streamId] },
                        textScale = fontScale,
                        contentWidth = 620.dp,
                        modifier = Modifier.fillMaxWidth().weight(0.53f)
                    )
                    Row(
                        modifier = Modifier.fillMaxWidth().height(40.dp).padding(horizontal = 16.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(headerTitle, color = MoviesPrimaryText, fontSize = 15.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        Spacer(modifier = Modifier.weight(1f))
                        if (!moviesLoadingState.currentMoviesLoading() && movies.isNotEmpty()) {
                            Text("${movies.size} movies", color = MoviesSecondaryText, fontSize = 12.sp)
                        }
                    }
                }
                Box(modifier = Modifier.fillMaxWidth().weight(if (posterOnlyMode) 1f else 0.47f)) {
                    val errorMessage = errorMessageState.currentErrorMessage()
                    when {
                        moviesLoadingState.currentMoviesLoading() ->
                            CircularProgressIndicator(modifier = Modifier.align(Alignment.Center), color = MoviesOrange)
                        !errorMessage.isNullOrBlank() ->
                            Text(errorMessage, modifier = Modifier.align(Alignment.Center), color = Color(0xFFFF6B6B), fontSize = 15.sp)
                        movies.isEmpty() -> Text(
                            text = when (selectedCategory?.id) {
                                MOVIE_MY_LIST_CATEGORY_ID -> "My list is empty."
                                RECENT_MOVIES_CATEGORY_ID -> "Nothing to continue watching yet."
                                else -> "No Movies found in this category."
                            },
                            modifier = Modifier.align(Alignment.Center),
                            color = MoviesSecondaryText,
                            fontSize = 15.sp
                        )
                        else -> MoviePosterGrid(
                            gridState = posterGridState,
                            movies = movies,
                            initialFocusMovieId = initialFocusMovieId,
                            // An entry applies only once the grid shows the category it targets.
                            entryFocusRequestId = if (posterEntryCategoryIdState.currentPosterEntryCategoryId() == selectedCategory?.id &&
                                moviesCategoryIdState.currentMoviesCategoryId() == selectedCategory?.id
                            ) posterEntryFocusRequestIdState.currentPosterEntryFocusRequestId() else 0,
                            entryFocusMovieId = posterEntryTargetMovieIdState.currentPosterEntryTargetMovieId(),
                            restoreFocusRequestId = if (posterViewActive) focusRequestId else 0,
                            showContinueProgress = selectedCategory?.id == RECENT_MOVIES_CATEGORY_ID,
                            posterOnlyMode = posterOnlyMode,
                            headerTitle = headerTitle,
                            headerCount = movies.size,
                            interactionEnabled = posterListInteractionEnabled && pendingRestrictedCategoryUnlock == null,
                            onPosterFocused = captureOnMovieFocusRestored(
                                focusRequestId, posterOnlyMode, onPosterFocusChanged, onPosterViewOpened,
                                handledBrowseRestoreRequestIdState, posterRestorePendingState, posterAreaHasFocusState,
                                posterEntryCategoryIdState, previewMovieState
                            ),
                            onRestoreFocusHandled = {
                                resetBrowseRestoreState(focusRequestId, handledBrowseRestoreRequestIdState, posterRestorePendingState)
                            },
                            onReturnToCategories = {
                                onCategoryListFocusEntered(
                                    myListOnlyMode, onShowCategoryList, onCategoryFocusEntered, posterRestorePendingState,
                                    posterAreaHasFocusState, posterEntryCategoryIdState, selectedCategoryState,
                                    onCategoryChanged, categoryFocusRequestIdState
                                )
                            },
                            onMovieSelected = { movie ->
                                onMovieClickedForSelection(onPlayMovie, selectedCategoryState, restrictedCategoryNames, movie)
                            }
                        )
                    }
                }
            }
        }
    }

    // The PIN prompt of the parental settings, with the restriction PIN, guards a locked category.
    pendingRestrictedCategoryUnlock?.let { category ->
        ParentalPinPrompt(
            settings = ParentalControlStore.withPin(ParentalControlStore.get(context).copy(enabled = true), restrictedCategoryPin(context)),
            title = "Enter PIN to unlock ${category.name}",
            onCancel = { clearPendingUnlockAndRefocus(pendingRestrictedCategoryUnlockState, categoryFocusRequestIdState) },
            onUnlocked = {
                onRestrictedCategoryUnlocked(
                    category, restrictedUnlockSessionIdentity, onCategoryChanged, onPosterViewOpened,
                    pendingRestrictedCategoryUnlockState, unlockedRestrictedCategoryIdState,
                    focusedCategoryForRestrictionState, selectedCategoryState, previewMovieState,
                    posterAreaHasFocusState, categoryFocusRequestIdState
                )
            }
        )
    }
}

/*
 * Builds the event handlers for a movie-browsing screen that moves focus between a category list
 * and a poster grid, where some categories stay locked until unlocked. Small read and replace
 * extensions over Compose MutableState give each piece of screen state a named getter and setter.
 * The capture functions close over those states and return lambdas that update several of them in
 * one step. The unlock lives in two places, the unlocked-category-id state and
 * RestrictedMovieBrowseUnlockSession keyed by an identity int, and every handler that drops it
 * clears both. Focus moves are signalled by incrementing integer request ids.
 */
private fun ignoreShowCategoryList() = Unit

private fun onListReceived(it: List<String>) = Unit

private fun onStringReceived(it: String) = Unit

private fun ignoreCategoryFocusEntered() = Unit

private fun onTwoStringsFlag(categoryId: String, categoryName: String, fromRemote: Boolean, nextFocusCategoryId: String?) = Unit

private fun ignorePosterViewOpened() = Unit

private fun onMovieReceived(it: XtreamMovie) = Unit

private fun ignoreShowNavigationRail() = Unit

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
 * Remembered without keys, like the reset above. It runs when a category takes focus, which is
 * focus on the categories, as in TV Shows: reporting the posters as opened here would make the
 * app restore poster focus and keep a locked category from asking for its PIN.
 */
@Composable
private fun captureOnRestrictedCategoryFocused(
    onCategoryFocusEntered: () -> Unit,
    restrictedUnlockSessionIdentity: Int,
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

/*
 * Renders a hero banner for one movie: a cropped backdrop image, two gradient layers that fade it
 * into the screen background, then a left-aligned column with the title, a rating badge,
 * dot-separated metadata and the plot. Values from the detailed info object win, and fields of the
 * movie fill in where one exists. Text sizes multiply base sizes by textScale, and contentWidth
 * bounds only the text column while the backdrop fills the whole box. Children of the Box draw in
 * order, so the image must stay before the gradients for them to cover it.
 */
// Draws a movie's backdrop with gradient overlays, then its title, metadata row and plot.
@Composable private fun MovieHeroPreview(
    movie: XtreamMovie?,
    info: XtreamMovieInfo?,
    textScale: Float,
    contentWidth: Dp,
    modifier: Modifier
) {
    Box(
        modifier = modifier
            .background(
                MoviesBackground
            )
    ) {
        // A null info and a null url both become an empty string, so one blank check covers both.
        // When it is blank, only the background colour shows behind the gradients.
        val backdropUrl = info?.backdropUrl.orEmpty()
        if (backdropUrl.isNotBlank()) {
            AsyncImage(
                model = backdropUrl,
                contentDescription = movie?.name,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize()
            )
        }
        // The horizontal fade goes from opaque background at the left edge through 0.95 and 0.45
        // alpha to transparent. This keeps the text column readable over the image. endX is 1100
        // pixels, not dp, so the fade's physical width shrinks on denser screens.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    brush = Brush.horizontalGradient(
                        colors = listOf(
                            MoviesBackground,
                            MoviesBackground.copy(alpha = 0.95f),
                            MoviesBackground.copy(alpha = 0.45f),
                            Color.Transparent
                        ),
                        startX = 0f,
                        endX = 1100f
                    )
                )
        )
        // The vertical fade leaves the top 62% untouched, reaches 0.68 alpha at 88% and full
        // background at the bottom edge, so the banner blends into what lies below it.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    brush = Brush.verticalGradient(
                        colorStops = *arrayOf(
                            0f to Color.Transparent,
                            0.62f to Color.Transparent,
                            0.88f to MoviesBackground.copy(alpha = 0.68f),
                            1f to MoviesBackground
                        )
                    )
                )
        )

        // With no movie, only the backdrop layers draw and the whole text column is skipped.
        if (movie != null) {
            Column(
                modifier = Modifier
                    .fillMaxHeight()
                    .width(contentWidth)
                    .padding(start = 20.dp, top = 18.dp, end = 14.dp, bottom = 14.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.Start
            ) {
                // info.name is used when it is non-blank, otherwise movie.name. The boolean tells
                // vodDisplayTitle which source was used. For example, an info name of "  " yields
                // movie.name and false.
                Text(
                    text = vodDisplayTitle(
                        info?.name?.takeIf { it.isNotBlank() }.orEmpty().ifBlank { movie.name },
                        !info?.name.isNullOrBlank()
                    ),
                    color = MoviesPrimaryText,
                    fontSize = (28f * textScale).sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
                Spacer(modifier = Modifier.height(8.dp))
                // A non-blank release date takes precedence; a blank or missing one falls back to
                // movie.year.
                val yearText = info?.releaseDate.orEmpty().ifBlank { movie.year }
                val durationText = info?.duration.orEmpty()
                val genreText = movieBrowseDisplayGenre(info?.genre.orEmpty())
                val imdbText = movieBrowseFormatRating(info?.rating.orEmpty())
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The badge is drawn whenever a movie is present, even if info has no rating.
                    // Its text is whatever movieBrowseFormatRating returns for the raw string.
                    Box(
                        modifier = Modifier
                            .background(Color(0xFFFFC107), RoundedCornerShape(3.dp))
                            .padding(horizontal = 6.dp, vertical = 1.dp)
                    ) {
                        Text(
                            text = "Rating $imdbText",
                            color = Color(0xFF171A1D),
                            fontSize = (10f * textScale).sp,
                            fontWeight = FontWeight.Bold,
                            maxLines = 1
                        )
                    }
                    // Blank values are dropped here, so the separators below only ever sit between
                    // values that are actually shown.
                    val metaTokens = listOfNotNull(
                        yearText.takeIf { it.isNotBlank() },
                        durationText.takeIf { it.isNotBlank() },
                        genreText.takeIf { it.isNotBlank() }
                    )
                    // A leading dot separates the badge from the first token and appears only when
                    // at least one token exists.
                    if (metaTokens.isNotEmpty()) {
                        Spacer(modifier = Modifier.width(6.dp))
                        Text(
                            text = "•",
                            color = MoviesSecondaryText,
                            fontSize = (11f * textScale).sp,
                            fontWeight = FontWeight.Bold
                        )
                        Spacer(modifier = Modifier.width(6.dp))
                    }
                    metaTokens.forEachIndexed { index, token ->
                        Text(
                            text = token,
                            color = MoviesPrimaryText,
                            fontSize = (12f * textScale).sp,
                            fontWeight = FontWeight.SemiBold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                        // A dot follows every token except the last. With all three present, the
                        // row reads badge • year • duration • genre; with only a genre, it reads
                        // badge • genre.
                        if (index < metaTokens.lastIndex) {
                            Spacer(modifier = Modifier.width(6.dp))
                            Text(
                                text = "•",
                                color = MoviesSecondaryText,
                                fontSize = (11f * textScale).sp,
                                fontWeight = FontWeight.Bold
                            )
                            Spacer(modifier = Modifier.width(6.dp))
                        }
                    }
                }
                // The plot and its spacer appear only for non-blank text. It is capped at five
                // lines with an ellipsis, and lineHeight scales with textScale so the spacing
                // stays proportional.
                val plotText = info?.plot?.takeIf { it.isNotBlank() }
                if (plotText != null) {
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(
                        text = plotText,
                        color = MoviesPrimaryText.copy(alpha = 0.94f),
                        fontSize = (12f * textScale).sp,
                        lineHeight = (15f * textScale).sp,
                        maxLines = 5,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
        }
    }
}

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
    onCategoryLongPress: (String, String, Boolean, String?) -> Unit,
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
            // map from this same categories list. On long press the button passes the id, the name,
            // whether the remote held OK, and the neighbour that takes focus next.
            FocusTabButton(
                text = category.label,
                isSelected = isSelected,
                modifier = Modifier.padding(bottom = 10.dp),
                textScale = textScale,
                focusRequester = categoryFocusRequesters.getValue(category.id),
                locked = isCategoryRestricted(category),
                focusEnabled = interactionEnabled,
                onLongPress = MovieCategoryLongPressAction(categories, onCategoryLongPress, category),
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
 * A category tab of the panel. The caller's onKeyEvent gets every key except OK held past
 * MOVIE_CATEGORY_LONG_PRESS_MS, which becomes onLongPress(true) and swallows its release; a touch
 * long press gives onLongPress(false) and a tap onClick. The focus highlight is left out on touch
 * devices, as on the other rows.
 */
@Composable
private fun FocusTabButton(
    text: String,
    isSelected: Boolean,
    modifier: Modifier,
    textScale: Float,
    focusRequester: FocusRequester?,
    locked: Boolean,
    focusEnabled: Boolean,
    onLongPress: (Boolean) -> Unit,
    onFocused: () -> Unit,
    onKeyEvent: (KeyEvent) -> Boolean,
    onClick: () -> Unit
) {
    val context = LocalContext.current
    val isTouchDevice = remember(context) { isTouchPlaybackDevice(context) }
    val scope = rememberCoroutineScope()
    var isFocused by remember { mutableStateOf(false) }
    var longPressJob by remember { mutableStateOf<Job?>(null) }
    var longPressTriggered by remember { mutableStateOf(false) }
    val showFocus = isFocused && !isTouchDevice
    // The tap handler lives as long as focusEnabled stays the same, so it calls the latest
    // callbacks: a category restricted after the first composition asks for its PIN on a tap.
    val currentOnClick by rememberUpdatedState(onClick)
    val currentOnLongPress by rememberUpdatedState(onLongPress)
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(40.dp)
            .let { if (focusRequester != null) it.focusRequester(focusRequester) else it }
            .background(
                when {
                    showFocus -> MoviesFocusSurface
                    isSelected -> MoviesSelectedSurface
                    else -> Color.Transparent
                },
                RoundedCornerShape(6.dp)
            )
            .onFocusChanged {
                isFocused = it.isFocused
                if (it.isFocused) onFocused() else longPressJob?.cancel()
            }
            .onKeyEvent { event ->
                if (!focusEnabled) return@onKeyEvent false
                val isOk = event.key == Key.Enter || event.key == Key.DirectionCenter
                if (isOk && event.type == KeyEventType.KeyDown) {
                    if (event.nativeKeyEvent.repeatCount == 0) {
                        longPressJob?.cancel()
                        longPressTriggered = false
                        longPressJob = scope.launch {
                            delay(MOVIE_CATEGORY_LONG_PRESS_MS)
                            longPressTriggered = true
                            onLongPress(true)
                        }
                    }
                    return@onKeyEvent true
                }
                if (isOk && event.type == KeyEventType.KeyUp) {
                    longPressJob?.cancel()
                    longPressJob = null
                    if (longPressTriggered) {
                        longPressTriggered = false
                        return@onKeyEvent true
                    }
                }
                onKeyEvent(event)
            }
            .pointerInput(focusEnabled) {
                if (!focusEnabled) return@pointerInput
                detectTapGestures(onLongPress = { currentOnLongPress(false) }, onTap = { currentOnClick() })
            }
            .focusable(focusEnabled)
            .padding(horizontal = 11.dp),
        contentAlignment = Alignment.CenterStart
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                text,
                modifier = Modifier.weight(1f).marqueeWhen(showFocus),
                color = if (showFocus) MoviesFocusText else MoviesPrimaryText,
                fontSize = (13f * textScale).sp,
                fontWeight = if (showFocus || isSelected) FontWeight.Bold else FontWeight.Normal,
                overflow = TextOverflow.Clip,
                softWrap = false,
                maxLines = 1
            )
            if (locked) {
                Spacer(Modifier.width(6.dp))
                Text("🔒", fontSize = (11f * textScale).sp)
            }
        }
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
    onCategoryLongPress: (String, String, Boolean, String?) -> Unit,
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
            // changes. An attempt fails when the selection is not in the list; on a touch device
            // it succeeds without moving focus.
            initialCategoryFocusHandled.value = restoreSelectedCategoryFocusUnlessTouch(
                touchBackEnabled = touchBackEnabled,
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
            restoreSelectedCategoryFocusUnlessTouch(
                touchBackEnabled = touchBackEnabled,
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
            restoreSelectedCategoryFocusUnlessTouch(
                touchBackEnabled = touchBackEnabled,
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
            restoreSelectedCategoryFocusUnlessTouch(
                touchBackEnabled = touchBackEnabled,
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
            title = "Movies",
            color = MoviesPrimaryText,
            enabled = touchBackEnabled,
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

/*
 * Manages remote-control focus for a lazily rendered list of movie categories. The item builder
 * emits one CategoryRow per category. Rows write the last focused, selected or exited category
 * into the shared MoviesCategoryFocusState, and that value decides which rows can take focus. Up
 * and down moves go to a requester that focuses the neighbouring row at once when it is on screen,
 * or scrolls to it first. The restore helper brings the selected category into view and reports
 * whether its focus request succeeded.
 */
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

private suspend fun restoreSelectedCategoryFocusUnlessTouch(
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

/*
 * Draws one selectable category row for a browse list and turns focus, D-pad keys and touch
 * gestures into the caller's callbacks. The parent owns selection, the optional FocusRequester and
 * every action. The row keeps only its own focus flag and the long-press bookkeeping. Arrow keys
 * fire their move callback on KeyDown, and Center/Enter becomes either a timed long press or a
 * plain activation on KeyUp. On touch devices the focus highlight is suppressed, and taps and long
 * presses come from pointer gestures instead.
 */
// One category row with TV focus styling, long-press and D-pad key handling.
@Composable
private fun MovieCategoryItem(
    category: MovieBrowseCategory,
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
    onActivated: () -> Unit,
) {
    val context = LocalContext.current
    // Keyed on the context, so the device check runs once per context rather than on every
    // recomposition.
    val isTouchDevice = remember(context) { isTouchPlaybackDevice(context) }
    // The scope is tied to this composition, so a pending long-press timer is cancelled when the
    // row leaves the screen.
    val scope = rememberCoroutineScope()
    var isFocused by remember { mutableStateOf(false) }
    // Focus styling needs both focus and a non-touch device, so a touch device shows at most the
    // selected surface.
    val showTvFocusStyle = isFocused && !isTouchDevice
    // Holds the pending long-press timer so KeyUp or blur can cancel it before it fires.
    var longPressJob by remember { mutableStateOf<Job?>(null) }
    // Tells the KeyUp handler whether the timer already fired, so one press never yields both a
    // long press and an activation.
    var longPressTriggered by remember { mutableStateOf(false) }
    Box(
        modifier = Modifier.fillMaxWidth()
            .height(40.dp)
            .let { if (focusRequester != null) it.focusRequester(focusRequester) else it }
            .background(
                when {
                    // Focus wins over selection: a row that is both focused and selected on a TV
                    // shows the focus surface.
                    showTvFocusStyle -> MoviesFocusSurface
                    selected -> MoviesSelectedSurface
                    else -> Color.Transparent
                },
                RoundedCornerShape(6.dp),
            )
            .onFocusChanged {
                if (!interactionEnabled) return@onFocusChanged
                if (it.isFocused) {
                    isFocused = true
                    // Cleared on gaining focus so that a trigger left from an earlier press cannot
                    // swallow the next activation.
                    longPressTriggered = false
                    onFocused()
                } else {
                    isFocused = false
                    // Cancelling on blur stops a long press from firing for a row that no longer
                    // has focus.
                    longPressJob?.cancel()
                    longPressJob = null
                    longPressTriggered = false
                    onBlurred()
                }
            }
            .onKeyEvent { ev ->
                if (!interactionEnabled) return@onKeyEvent false
                // Handled keys return true for every event type, so the matching KeyUp does not
                // bubble to other handlers, while actions run only on KeyDown and fire once per
                // press.
                when (ev.key) {
                    Key.DirectionLeft -> {
                        if (ev.type == KeyEventType.KeyDown) onMoveLeft()
                        true
                    }
                    Key.DirectionUp -> {
                        if (ev.type == KeyEventType.KeyDown) onMoveUp()
                        true
                    }
                    Key.DirectionDown -> {
                        if (ev.type == KeyEventType.KeyDown) onMoveDown()
                        true
                    }
                    Key.DirectionCenter, Key.Enter -> {
                        // First press starts the long-press timer; key repeats are swallowed.
                        if (allowLongPress && ev.type == KeyEventType.KeyDown &&
                            ev.nativeKeyEvent.repeatCount == 0
                        ) {
                            // Any earlier timer is cancelled first, so only one can be pending at
                            // a time.
                            longPressJob?.cancel()
                            longPressJob = scope.launch {
                                // Waits the system long-press timeout. If KeyUp arrives first, the
                                // job is cancelled and the press counts as an activation.
                                delay(ViewConfiguration.getLongPressTimeout().toLong())
                                longPressTriggered = true
                                // Passes true for a key-driven long press. The touch path passes
                                // false.
                                onLongPress(true)
                            }
                            true
                        } else when {
                            // KeyDown with long press disallowed, or a repeat, is consumed with no
                            // action, so activation waits for KeyUp.
                            ev.type == KeyEventType.KeyDown -> true
                            ev.type == KeyEventType.KeyUp -> {
                                // With a 500 ms timeout, holding for 600 ms gives only
                                // onLongPress(true). Releasing at 200 ms cancels the timer and
                                // calls onActivated.
                                if (longPressTriggered) {
                                    longPressJob?.cancel()
                                    longPressJob = null
                                    longPressTriggered = false
                                } else {
                                    longPressJob?.cancel()
                                    longPressJob = null
                                    onActivated()
                                }
                                true
                            }
                            else -> true
                        }
                    }
                    Key.DirectionRight -> {
                        if (ev.type == KeyEventType.KeyDown) onMoveRight()
                        true
                    }
                    else -> false
                }
            }
            .pointerInput(interactionEnabled, allowLongPress, category.id) {
                // The keys restart gesture detection when they change. When interaction is
                // disabled, no detector is installed, so touches are ignored.
                if (!interactionEnabled) return@pointerInput
                // A touch long press reaches onLongPress(false) only when allowed. A short tap
                // always activates the row.
                detectTapGestures(
                    onLongPress = {
                        if (allowLongPress) onLongPress(false)
                    },
                    onTap = { onActivated() },
                )
            }
            .focusable(interactionEnabled)
            .padding(horizontal = 11.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the name all the remaining width so the lock glyph stays visible.
            // The name is kept to one clipped line, with marqueeWhen applied while focus styling
            // is shown.
            Text(
                category.name,
                modifier = Modifier.weight(1f).marqueeWhen(showTvFocusStyle),
                color = if (showTvFocusStyle) MoviesFocusText else MoviesPrimaryText,
                fontSize = (13f * textScale).sp,
                fontWeight = if (showTvFocusStyle || selected) FontWeight.Bold else FontWeight.Normal,
                overflow = TextOverflow.Clip,
                softWrap = false,
                maxLines = 1,
            )
            // Restricted categories get a lock glyph after a 6 dp gap. Its size scales with
            // textScale from an 11 sp base, against the name's 13 sp.
            if (isRestricted) {
                Spacer(Modifier.width(6.dp))
                Text("🔒", fontSize = (11f * textScale).sp)
            }
        }
    }
}

/**
 * The row that categoryListItems lays out: MovieCategoryItem with Right and OK both selecting and
 * Left escaping toward the menu. A row that is not focusable takes no input.
 */
@Composable
private fun CategoryRow(
    scale: Float,
    category: MovieBrowseCategory,
    isSelected: Boolean,
    isRestricted: Boolean,
    focusRequester: FocusRequester?,
    isFocusable: Boolean,
    isInScrollableContent: Boolean,
    onLongPress: () -> Unit,
    onFocused: () -> Unit,
    onRowUp: (() -> Unit)?,
    onRowDown: (() -> Unit)?,
    onSelected: () -> Unit,
    onEscapeTowardMenu: () -> Unit
) {
    MovieCategoryItem(
        category = category,
        textScale = scale,
        selected = isSelected,
        focusRequester = focusRequester,
        interactionEnabled = isFocusable,
        isRestricted = isRestricted,
        allowLongPress = true,
        onLongPress = { onLongPress() },
        onFocused = onFocused,
        onBlurred = {},
        onMoveUp = { onRowUp?.invoke() },
        onMoveDown = { onRowDown?.invoke() },
        onMoveRight = onSelected,
        onMoveLeft = onEscapeTowardMenu,
        onActivated = onSelected
    )
}

/*
 * Shows the movie poster grid and moves TV-remote focus onto the right poster as the list, the
 * entry request, the restore request or a pending index changes. Four launched effects share one
 * pattern: on a touch device they only call onRestoreFocusHandled; otherwise they find a target
 * index, align its row in a five-column grid, then ask that poster's FocusRequester for focus.
 * Request ids and flags are marked handled only after focus succeeds, so a failed try runs again
 * on the next key change. The grid content gets the requester map, the current index and a focus
 * callback that feeds the pending-index effect.
 */
// Poster grid of the movies screen. Keeps focus and scroll position in step with the movie list
// and the entry, restore and pending focus requests.
@Composable
private fun MoviePosterGrid(
    gridState: LazyGridState,
    movies: List<XtreamMovie>,
    initialFocusMovieId: Int?,
    entryFocusRequestId: Int,
    entryFocusMovieId: Int?,
    restoreFocusRequestId: Int,
    showContinueProgress: Boolean,
    posterOnlyMode: Boolean,
    headerTitle: String,
    headerCount: Int,
    interactionEnabled: Boolean,
    onPosterFocused: (XtreamMovie) -> Unit,
    onRestoreFocusHandled: () -> Unit,
    onReturnToCategories: () -> Unit,
    onMovieSelected: (XtreamMovie) -> Unit
) {
    val context = LocalContext.current
    // Keyed on context only, so the touch check is not repeated on every recomposition.
    val touchDevice = remember(context) { isTouchPlaybackDevice(context) }
    // Keyed on movies, so the last touched id is dropped whenever a new list arrives.
    val lastTouchedMovieId = remember(movies) { mutableStateOf<Int?>(null) }

    // Starting index comes from initialFocusMovieId; an absent or unknown id makes indexOfFirst
    // give -1, which takeIf rejects, so the grid starts at 0.
    val currentPosterIndex = remember(movies, initialFocusMovieId) {
        mutableStateOf(
            (initialFocusMovieId?.let { id -> movies.indexOfFirst { it.streamId == id } } ?: -1)
                .takeIf { it >= 0 } ?: 0
        )
    }

    // Requesters are keyed by poster index, and the map is rebuilt with the list so an index never
    // points at a poster from an old list.
    val posterFocusRequesters = remember(movies) { mutableMapOf<Int, FocusRequester>() }
    // Both handled ids are remembered without keys, so a request id survives list changes and is
    // acted on at most once after it succeeds.
    val handledRestoreFocusRequestId = remember { mutableStateOf(0) }
    val handledEntryFocusRequestId = remember { mutableStateOf(0) }

    LaunchedEffect(entryFocusRequestId, entryFocusMovieId, movies, interactionEnabled) {
        if (touchDevice) {
            onRestoreFocusHandled()
            return@LaunchedEffect
        }
        // Request ids of 0 or below mean no entry request.
        if (!interactionEnabled || entryFocusRequestId <= 0) return@LaunchedEffect
        if (entryFocusRequestId == handledEntryFocusRequestId.value) {
            return@LaunchedEffect
        }

        if (movies.isEmpty()) return@LaunchedEffect

        // An entry movie missing from the list falls back to the first poster, e.g. an id not
        // found gives -1 and then index 0.
        val targetIndex =
            (entryFocusMovieId?.let { id -> movies.indexOfFirst { it.streamId == id } } ?: -1)
                .takeIf { it >= 0 }
                ?: 0

        gridState.alignPosterRow(targetIndex, 5)

        // The id is stored only on success; after a failure the effect tries again when movies or
        // interactionEnabled change.
        val success = requestMovieFocusReliably(moviePosterFocusRequester(posterFocusRequesters, targetIndex))
        if (success) {
            handledEntryFocusRequestId.value = entryFocusRequestId
        }
    }

    LaunchedEffect(restoreFocusRequestId, initialFocusMovieId, movies, interactionEnabled) {
        if (touchDevice) {
            onRestoreFocusHandled()
            return@LaunchedEffect
        }
        if (!interactionEnabled || restoreFocusRequestId <= 0) return@LaunchedEffect
        if (restoreFocusRequestId == handledRestoreFocusRequestId.value) {
            return@LaunchedEffect
        }

        // Unlike the entry effect, a restore needs a movie id to aim at.
        if (initialFocusMovieId == null || movies.isEmpty()) return@LaunchedEffect

        // Falls back to the first poster when the movie is no longer in the list.
        val exactRestoreIndex = movies.indexOfFirst { it.streamId == initialFocusMovieId }
        val focusedIndex = if (exactRestoreIndex >= 0) exactRestoreIndex else 0

        if (focusedIndex < 0) return@LaunchedEffect

        gridState.alignPosterRow(focusedIndex, 5)

        val success = requestMovieFocusReliably(moviePosterFocusRequester(posterFocusRequesters, focusedIndex))
        if (success) {
            handledRestoreFocusRequestId.value = restoreFocusRequestId
            // The caller is told only once focus actually landed.
            onRestoreFocusHandled()
        }
    }

    // Reset whenever the list or the restore id changes, so each new pair gets one silent restore
    // try.
    val handledRestoreDone = remember(movies, initialFocusMovieId) { mutableStateOf(false) }

    val pendingFocusIndex = remember(movies) { mutableStateOf<Int?>(null) }
    // Reading the value during composition makes it a key of the next effect, so setting an index
    // relaunches it.
    val pendingIndex = pendingFocusIndex.value

    LaunchedEffect(pendingIndex, movies, interactionEnabled) {
        if (touchDevice) {
            onRestoreFocusHandled()
            return@LaunchedEffect
        }
        if (!interactionEnabled) return@LaunchedEffect
        val targetIndex = pendingFocusIndex.value ?: return@LaunchedEffect
        // Indices past the end of a shorter list are dropped rather than retried.
        if (targetIndex !in movies.indices) {
            pendingFocusIndex.value = null
            return@LaunchedEffect
        }

        // Smooth scrolling here, unlike the instant alignment used by the entry and restore
        // effects.
        gridState.alignPosterRow(
            target = targetIndex,
            columns = 5,
            navigating = true
        )

        requestMovieFocusReliably(moviePosterFocusRequester(posterFocusRequesters, targetIndex))

        // Cleared even if focus failed, so one pending index gets one attempt.
        pendingFocusIndex.value = null
    }

    LaunchedEffect(movies, initialFocusMovieId, interactionEnabled) {
        if (touchDevice) {
            onRestoreFocusHandled()
            return@LaunchedEffect
        }
        // Runs only when no explicit restore request exists; restoreFocusRequestId is read but is
        // not a key, so a change to it alone does not relaunch this effect.
        if (!interactionEnabled || restoreFocusRequestId > 0) return@LaunchedEffect
        if (handledRestoreDone.value) return@LaunchedEffect

        if (initialFocusMovieId == null) return@LaunchedEffect

        val restoredIndex = movies.indexOfFirst { it.streamId == initialFocusMovieId }
        // No fallback to index 0 here: an unknown id leaves focus alone.
        if (restoredIndex < 0) return@LaunchedEffect

        gridState.alignPosterRow(restoredIndex, 5)

        val success = requestMovieFocusReliably(moviePosterFocusRequester(posterFocusRequesters, restoredIndex))
        // Storing the result lets a failed restore run again on the next key change.
        handledRestoreDone.value = success
    }

    // Remembered with its inputs so posterGridContent gets a stable callback; it passes
    // pendingFocusIndex on, which is the state the pending-focus effect watches.
    val requestPosterFocus: (Int) -> Unit =
        remember(movies, interactionEnabled, gridState, posterFocusRequesters, pendingFocusIndex) {
            { targetIndex ->
                onPosterTargetIndexChanged(
                    interactionEnabled = interactionEnabled,
                    movies = movies,
                    gridState = gridState,
                    posterFocusRequesters = posterFocusRequesters,
                    pendingFocusIndexState = pendingFocusIndex,
                    targetIndex = targetIndex
                )
            }
        }

    // Side and bottom padding with clipToBounds keep scrolled posters from drawing outside the
    // viewport.
    PosterGridViewport(
        modifier = Modifier
            .fillMaxSize()
            .padding(start = 12.dp, end = 12.dp, bottom = 12.dp)
            .clipToBounds()
    ) {
        posterGridContent(
            touchDevice = touchDevice,
            posterOnlyMode = posterOnlyMode,
            gridState = gridState,
            movies = movies,
            showContinueProgress = showContinueProgress,
            posterFocusRequesters = posterFocusRequesters,
            interactionEnabled = interactionEnabled,
            currentPosterIndex = currentPosterIndex,
            onPosterFocused = { index -> movies.getOrNull(index)?.let(onPosterFocused) },
            requestPosterFocus = requestPosterFocus,
            onReturnToCategories = onReturnToCategories,
            lastTouchedMovieId = lastTouchedMovieId,
            onMovieSelected = onMovieSelected,
            headerTitle = headerTitle,
            headerCount = headerCount
        )
    }
}

/*
 * Renders a five-column, key-navigable grid of movie posters sized to its enclosing box, with an
 * optional header above it. Box constraints, minus the header and side margin, go to
 * posterGridDimensions; its rowHeight and viewportHeight then set the card height, the grid height
 * and the bottom padding. Focus is shared through MutableState: a card that gains focus writes
 * currentPosterIndex, which the header counter and each card's isCurrent flag read back. A click
 * writes lastTouchedMovieId before it reports the movie. Left in the first column and Right within
 * a row are intercepted; other keys go to default focus handling.
 */
// Poster grid viewport: its header row, the grid sizing and the movie item set.
@Composable
private fun BoxWithConstraintsScope.posterGridContent(
    touchDevice: Boolean,
    posterOnlyMode: Boolean,
    gridState: LazyGridState,
    movies: List<XtreamMovie>,
    showContinueProgress: Boolean,
    posterFocusRequesters: MutableMap<Int, FocusRequester>,
    interactionEnabled: Boolean,
    currentPosterIndex: MutableState<Int>,
    onPosterFocused: (Int) -> Unit,
    requestPosterFocus: (Int) -> Unit,
    onReturnToCategories: () -> Unit,
    lastTouchedMovieId: MutableState<Int?>,
    onMovieSelected: (XtreamMovie) -> Unit,
    headerTitle: String,
    headerCount: Int
) {
    // Touch devices get the taller header so its 36dp inner row fits below the 20dp top padding;
    // other devices use a 20dp row.
    val posterOnlyHeaderHeight = if (touchDevice) 74.dp else 58.dp
    // Clamping keeps the height positive on very short boxes: a 50dp box in non-touch poster-only
    // mode gives 50 - 58 = -8dp, which becomes 1dp.
    val availableGridHeight = (maxHeight - if (posterOnlyMode) posterOnlyHeaderHeight else 0.dp).coerceAtLeast(1.dp)
    // The 10dp reserve equals the grid's 5dp start plus 5dp end content padding.
    val availableGridWidth = (maxWidth - 10.dp).coerceAtLeast(1.dp)
    val density = LocalDensity.current
    // The column count 5 must stay equal to GridCells.Fixed(5) and to the index % 5 checks in the
    // key handler; change them together.
    val dimensions = posterGridDimensions(availableGridWidth, availableGridHeight, 5, posterOnlyMode, density.density)
    val posterRowHeight = dimensions.rowHeight
    if (posterOnlyMode) {
        // Poster-only mode shows a header above the grid; the grid is pushed down by its height
        Row(modifier = Modifier.fillMaxWidth().height(posterOnlyHeaderHeight).padding(start = 4.dp, top = 20.dp, end = 4.dp), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
            Row(modifier = Modifier.fillMaxWidth().height(if (touchDevice) 36.dp else 20.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                Text(headerTitle, modifier = Modifier.weight(1f), color = MoviesPrimaryText, fontSize = 17.sp, fontWeight = FontWeight.Bold, overflow = TextOverflow.Ellipsis, maxLines = 1)
                Spacer(modifier = Modifier.width(12.dp))
                // The counter is one-based, so focus on index 0 shows 1/headerCount. headerCount
                // is passed in separately and is not taken from movies.size.
                Text("${currentPosterIndex.value + 1}/$headerCount", color = MoviesPrimaryText, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
            }
        }
    }
    // The header height is added to the grid height and then taken back as top padding, so the
    // visible grid area stays exactly viewportHeight.
    LazyVerticalGrid(
        columns = GridCells.Fixed(5),
        modifier = Modifier.fillMaxWidth().height(dimensions.viewportHeight + if (posterOnlyMode) posterOnlyHeaderHeight else 0.dp).then(if (posterOnlyMode) Modifier.padding(top = posterOnlyHeaderHeight) else Modifier).clipToBounds(),
        state = gridState,
        // Extra bottom padding lets the last row scroll up to the top of the viewport
        contentPadding = PaddingValues(start = 5.dp, top = 5.dp, end = 5.dp, bottom = (dimensions.viewportHeight - posterRowHeight).coerceAtLeast(0.dp) + 5.dp),
        verticalArrangement = Arrangement.spacedBy(0.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Items are keyed by streamId so each card's state follows its movie when the list
        // changes; lazy grid keys must be unique, so streamIds in movies must not repeat.
        items(count = movies.size, key = { index -> movies[index].streamId }) { index ->
            val movie = movies[index]
            // Each card gets the requester of its index, created on first use, so requestPosterFocus
            // can reach any poster that is laid out.
            MoviePosterCard(
                movie = movie,
                showContinueProgress = showContinueProgress,
                rowHeight = posterRowHeight,
                focusRequester = moviePosterFocusRequester(posterFocusRequesters, index),
                interactionEnabled = interactionEnabled,
                posterOnlyMode = posterOnlyMode,
                onFocused = {
                    // The shared index is set before the callback, so the header already reflects
                    // the new focus when onPosterFocused runs.
                    currentPosterIndex.value = index
                    onPosterFocused(index)
                },
                onMovePrevious = {
                    // Leaving the first grid column returns focus to the category list; for
                    // example, indices 0, 5 and 10 are first-column cards.
                    if (index % 5 == 0) onReturnToCategories() else requestPosterFocus(index - 1)
                },
                onMoveNext = {
                    // Index 7 moves to 8, but index 9 is the last column and stays. With 13
                    // movies, index 12 also stays because 13 is not less than 13.
                    if (index % 5 != 4 && index + 1 < movies.size) requestPosterFocus(index + 1)
                },
                onMoveUp = { if (index >= 5) requestPosterFocus(index - 5) },
                onMoveDown = { if (index + 5 < movies.size) requestPosterFocus(index + 5) },
                onTapped = { requestPosterFocus(index) },
                onSelected = {
                    lastTouchedMovieId.value = movie.streamId
                    onMovieSelected(movie)
                }
            )
        }
    }
}

/*
 * Draws one movie poster card for a grid that works with both a D-pad remote and touch. When
 * continue-watching is on, the card loads the saved playback position for its stream, turns it
 * into a fraction and a percent, and lays a red bar and a percent label over the poster. Focus,
 * key and tap events go to callbacks from the caller, which owns grid navigation and selection.
 * The poster fills the row height minus a footer kept for the title, and shows the title's
 * initials when the movie has no image URL.
 */
@Composable
private fun MoviePosterCard(
    movie: XtreamMovie,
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
    onSelected: () -> Unit,
) {
    val context = LocalContext.current
    // Device detection is remembered per context, so it runs once instead of on every
    // recomposition.
    val isTouchDevice = remember(context) { isTouchPlaybackDevice(context) }
    var isFocused by remember { mutableStateOf(false) }
    // Focus highlights (yellow initials, a bold white scrolling title) are off on touch devices
    // even while the card holds focus.
    val showFocusOverlays = isFocused && !isTouchDevice
    val title = vodDisplayTitle(movie.name)
    val streamId = movie.streamId
    // Keyed on the stream and the flag, so a card reused for another movie starts from null and
    // does not briefly show the previous movie's progress.
    var savedProgress by remember(streamId, showContinueProgress) { mutableStateOf<SavedPlaybackProgress?>(null) }
    // Runs again whenever either key changes; with continue progress off it clears any loaded
    // value, which hides the overlay.
    LaunchedEffect(streamId, showContinueProgress) {
        savedProgress = if (showContinueProgress) {
            PlaylistSettings.getMovieProgress(context, streamId)
        } else {
            null
        }
    }
    val progress = savedProgress
    // A missing record or a duration of zero or less gives 0 and avoids a division by zero. For
    // example, a position of 45 minutes in 90 gives 0.5, and a position past the end is clamped to
    // 1.
    val progressFraction = if (progress == null || progress.durationMs <= 0L) {
        0f
    } else {
        (progress.positionMs.toFloat() / progress.durationMs.toFloat()).coerceIn(0f, 1f)
    }
    // Truncates rather than rounds, so 0.999 shows as 99%.
    val progressPercent = (progressFraction * 100f).toInt()

    val focusModifier = Modifier
        .fillMaxWidth()
        .height(rowHeight)
        .focusRequester(focusRequester)
        .onFocusChanged {
            val focused = it.isFocused
            // While interaction is disabled, gaining focus is ignored: there is no highlight and
            // onFocused is not called. Losing focus still clears the flag.
            if (focused && !interactionEnabled) return@onFocusChanged
            isFocused = focused
            if (interactionEnabled && focused) onFocused()
        }
        // Directional keys move on key down; center/enter selects on key up.
        .onKeyEvent {
            // All four arrow keys are consumed on both down and up, so default focus search never
            // moves focus and only the caller's callbacks decide where focus goes. Unhandled keys
            // return false and propagate.
            when {
                it.key == Key.DirectionLeft -> {
                    if (it.type == KeyEventType.KeyDown) onMovePrevious()
                    true
                }

                it.key == Key.DirectionRight -> {
                    if (it.type == KeyEventType.KeyDown) onMoveNext()
                    true
                }

                it.key == Key.DirectionUp -> {
                    if (it.type == KeyEventType.KeyDown) onMoveUp()
                    true
                }

                it.key == Key.DirectionDown -> {
                    if (it.type == KeyEventType.KeyDown) onMoveDown()
                    true
                }

                // Center and Enter act only on key up; their key-down events reach the else branch
                // and are not consumed.
                it.type == KeyEventType.KeyUp && (it.key == Key.DirectionCenter || it.key == Key.Enter) -> {
                    onSelected()
                    true
                }

                else -> false
            }
        }
        .pointerInput(
            movie.streamId,
            interactionEnabled,
            isFocused,
            posterOnlyMode,
        ) {
            // isFocused, interactionEnabled and posterOnlyMode are gesture keys, so the tap
            // handler restarts with current values instead of stale ones. On touch devices, in
            // poster-only mode, or when the card is already focused, a tap selects. Otherwise the
            // first tap goes to onTapped and a later tap selects.
            detectTapGestures(
                onTap = {
                    if (!interactionEnabled) return@detectTapGestures
                    if (isTouchDevice || posterOnlyMode || isFocused) {
                        onSelected()
                    } else {
                        onTapped()
                    }
                },
            )
        }
        .focusable(enabled = interactionEnabled)

    Column(
        modifier = focusModifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The footer space is taken from the row height, so the poster and title together fit
        // rowHeight.
        val footerHeight = posterFooterHeight(posterOnlyMode)
        BoxWithConstraints(
            modifier = Modifier.fillMaxWidth(),
            contentAlignment = Alignment.TopCenter,
        ) {
            val cardShape = RoundedCornerShape(7.dp)
            val imageContext = LocalContext.current
            // The poster width is the smaller of the cell width and the poster height, so it is
            // never wider than tall. With a row of 200dp and a 25dp footer the poster is 175dp
            // high and at most 175dp wide.
            val availableWidth = maxWidth.coerceAtMost(rowHeight - footerHeight)
            val maxHeightWidth = rowHeight - footerHeight
            val posterWidth = availableWidth.coerceAtMost(maxHeightWidth)
            val posterHeight = rowHeight - footerHeight
            Box(
                modifier = Modifier
                    .width(posterWidth)
                    .height(posterHeight),
            ) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .clip(cardShape),
                ) {
                    // A blank URL becomes null so the initials fallback below is used; the value
                    // is remembered per stream.
                    val imageUrl = remember(movie.streamId) { movie.posterUrl.ifBlank { null } }
                    // The request is rebuilt only when the context or URL changes, not on every
                    // recomposition.
                    val imageRequest = remember(imageContext, imageUrl) {
                        ImageRequest.Builder(imageContext)
                            .data(imageUrl)
                            .crossfade(true)
                            .build()
                    }
                    if (imageUrl != null) {
                        // Fit keeps the whole artwork visible inside the clipped rounded box and
                        // may leave empty bands.
                        AsyncImage(
                            model = imageRequest,
                            contentDescription = title,
                            contentScale = ContentScale.Fit,
                            modifier = Modifier.fillMaxSize(),
                        )
                    } else {
                        Box(
                            modifier = Modifier.fillMaxSize(),
                            contentAlignment = Alignment.Center,
                        ) {
                            // Initials take the place of artwork and turn yellow while the card
                            // shows focus highlights.
                            Text(
                                text = vodCoverInitials(movie.name),
                                color = if (showFocusOverlays) Color(0xFFFFDD66) else Color(0xFFBBBBBB),
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Bold,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                textAlign = TextAlign.Center,
                            )
                        }
                    }
                    // Shown whenever a saved record exists, even at 0%. The state is null whenever
                    // the flag is off, so both checks agree.
                    if (showContinueProgress && savedProgress != null) {
                        Column(
                            modifier = Modifier
                                .align(Alignment.BottomCenter)
                                .fillMaxWidth(),
                        ) {
                            // A gap of zero and an empty stop indicator draw a plain, unbroken bar
                            // across the poster bottom.
                            LinearProgressIndicator(
                                progress = { progressFraction },
                                color = Color(0xFFE50914),
                                trackColor = Color(0x33000000),
                                gapSize = 0.dp,
                                drawStopIndicator = {},
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(5.dp),
                            )
                            // The label sits on a black strip under the bar, right-aligned, and
                            // shows the truncated percent.
                            Text(
                                text = "$progressPercent%",
                                color = Color.White,
                                textAlign = TextAlign.End,
                                fontSize = 11.sp,
                                fontWeight = FontWeight.Bold,
                                maxLines = 1,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .background(Color.Black)
                                    .padding(
                                        start = 6.dp,
                                        end = 6.dp,
                                        top = 2.dp,
                                        bottom = 3.dp,
                                    ),
                            )
                        }
                    }
                }
            }
        }
        // Poster-only mode drops both the spacer and the title, and posterFooterHeight is given
        // the same flag, so the poster grows into that space.
        if (!posterOnlyMode) {
            Spacer(modifier = Modifier.height(5.dp))
            // Kept to one line with no wrapping and clipped overflow; only the focused card on a
            // non-touch device scrolls its title through marqueeWhen.
            Text(
                text = title,
                color = if (showFocusOverlays) Color.White else MoviesPrimaryText,
                fontSize = 12.sp,
                fontWeight = if (showFocusOverlays) FontWeight.Bold else FontWeight.SemiBold,
                lineHeight = 14.sp,
                maxLines = 1,
                softWrap = false,
                overflow = TextOverflow.Clip,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(18.dp)
                    .marqueeWhen(showFocusOverlays),
            )
        }
    }
}

/*
 * Draws one movie tile for a poster row: a 2:3 poster image or placeholder, a year badge, an
 * optional title strip and an optional watched-progress bar. Saved playback progress is loaded
 * once per streamId from PlaybackProgressStore. Whether any progress was found decides how much
 * row height is held back below the poster and whether the progress overlay is drawn. The card
 * tracks its own focus and calls the caller back only when interaction is enabled, while the
 * selection highlight also depends on the caller's selected flag.
 */
@Composable
private fun MoviePosterCard(
    movie: XtreamMovie,
    selected: Boolean,
    cardWidth: Dp,
    rowHeight: Dp,
    interactionEnabled: Boolean,
    showContinueProgress: Boolean,
    posterOnlyMode: Boolean,
    context: Context,
    onFocused: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Local focus state from onFocusChanged, kept separate from the caller-supplied selected flag.
    var focused by remember { mutableStateOf(false) }
    // Starts as null, so the first frame draws no progress overlay and reserves no progress footer
    // until the store lookup finishes.
    var savedProgress by remember { mutableStateOf<SavedPlaybackProgress?>(null) }
    // Keyed on context and streamId, so a card reused for another movie reloads its progress
    // instead of keeping the previous movie's value.
    LaunchedEffect(context, movie.streamId) {
        savedProgress = PlaybackProgressStore.getForMovie(context, movie)
    }
    // With interaction enabled, a card must be both focused and selected to show the highlight;
    // with it disabled, focus alone is enough.
    val showFocus = focused && (!interactionEnabled || selected)
    // Height taken from rowHeight before the poster is sized: 34dp or 10dp in poster-only mode
    // (with or without progress), otherwise 46dp with progress or 0dp without.
    val posterFooterReserve = if (posterOnlyMode) {
        if (showContinueProgress && savedProgress != null) 34.dp else 10.dp
    } else if (showContinueProgress && savedProgress != null) {
        46.dp
    } else {
        0.dp
    }
    val displayTitle = movie.name
    val progressFraction = savedProgress?.fraction ?: 0f
    // Clamped so a tiny fraction such as 0.004 reads "1% watched" and 0.998 reads "99% watched",
    // never 0% or 100%; with no saved progress the value is unused.
    val progressPercent = (progressFraction * 100).toInt().coerceIn(1, 99)
    Column(
        modifier = modifier
            .width(cardWidth)
            .height(rowHeight)
            .onFocusChanged {
                // Focus is recorded even when interaction is disabled, because showFocus still
                // relies on it in that case.
                focused = it.isFocused
                if (it.isFocused && interactionEnabled) onFocused()
            }
            .focusable(),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        BoxWithConstraints {
            // 2:3 poster that fits both the available width and the row height left after the footer.
            val posterHeightBudget = (rowHeight - posterFooterReserve).coerceAtLeast(1.dp)
            // Example: rowHeight 240dp with a 46dp reserve gives a 194dp budget, and 194 × 2/3 ≈
            // 129.3dp; with maxWidth 150dp the poster is 129.3dp wide and 194dp tall.
            val posterWidth = minOf(maxWidth, posterHeightBudget * (2f / 3f))
            val posterHeight = posterWidth * 1.5f
            Box(
                modifier = Modifier
                    .width(posterWidth)
                    .height(posterHeight)
                    .selectionGlow(showFocus)
                    .clip(RoundedCornerShape(7.dp))
                    .background(MoviesCardBackground)
                    .border(
                        1.dp,
                        if (showFocus) Color.White.copy(alpha = 0.45f) else MoviesBorder,
                        RoundedCornerShape(7.dp),
                    ),
                contentAlignment = Alignment.Center,
            ) {
                // A blank poster URL skips image loading and shows a text placeholder in the same
                // box.
                if (movie.posterUrl.isNotBlank()) {
                    AsyncImage(
                        model = movie.posterUrl,
                        contentDescription = movie.name,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )
                } else {
                    Text("MOVIE", color = MoviesSecondaryText, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                }
                // Year badge in the top-end corner, drawn only when a year string is present.
                if (movie.year.isNotBlank()) {
                    Text(
                        text = movie.year,
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .padding(5.dp)
                            .background(Color.Black.copy(alpha = 0.72f), RoundedCornerShape(3.dp))
                            .padding(horizontal = 4.dp, vertical = 1.dp),
                        color = Color.White,
                        fontSize = 10.sp,
                        maxLines = 1,
                    )
                }

                // The title strip appears only in poster-only mode, where no text is laid out
                // below the poster.
                if (posterOnlyMode) {
                    Box(
                        modifier = Modifier
                            .align(Alignment.BottomCenter)
                            .padding(
                                bottom = if (showContinueProgress && savedProgress != null) {
                                    // Lifts the title strip above the progress overlay so the two
                                    // stack instead of overlapping.
                                    24.dp
                                } else {
                                    0.dp
                                },
                            )
                            .fillMaxWidth()
                            .background(Color.Black.copy(alpha = 0.72f))
                            .padding(horizontal = 6.dp, vertical = 4.dp),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // Marquee scrolling runs only while the highlight is shown; otherwise a
                        // long title is cut with an ellipsis on its single line.
                        Text(
                            text = displayTitle,
                            modifier = Modifier
                                .fillMaxWidth()
                                .marqueeWhen(showFocus),
                            color = Color.White,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold,
                            lineHeight = 14.sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            softWrap = false,
                        )
                    }
                }
                // Needs both the caller's flag and a loaded progress record, the same condition
                // used for the footer reserve and the title offset.
                if (showContinueProgress && savedProgress != null) {
                    Column(
                        modifier = Modifier
                            .align(Alignment.BottomCenter)
                            .fillMaxWidth()
                            .background(Color.Black.copy(alpha = 0.58f))
                            .padding(top = 3.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        Text(
                            text = "$progressPercent% watched",
                            modifier = Modifier.padding(horizontal = 6.dp),
                            color = Color.White,
                            fontSize = 10.sp,
                            maxLines = 1,
                        )
                        // Small gap between the percentage text and the bar track.
                        Spacer(modifier = Modifier.height(2.dp))
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(4.dp)
                                .background(Color(0xFF3A3F44)),
                        ) {
                            // Uses the raw fraction, not the clamped percent, so 0.4 fills 40% of
                            // the track width.
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth(progressFraction)
                                    .fillMaxHeight()
                                    .background(MoviesOrange),
                            )
                        }
                    }
                }
            }
        }
    }
}

/*
 * These private helpers update the movie browse screen's shared Compose state when the category
 * list gains focus, a movie is clicked, or a restricted category is unlocked. Each helper receives
 * MutableState holders and callbacks from its caller and changes them only through the matching
 * read and write helpers. Several paths end by raising the category focus request id by one, so
 * every request gets a value that differs from the previous one. Leaving the poster area always
 * clears the poster flags before any callback runs.
 */
/**
 * Marks focusRestoreRequestId as the handled restore request and clears the poster-restore pending
 * flag, so both holders are updated together.
 */
private fun resetBrowseRestoreState(
    focusRestoreRequestId: Int,
    handledBrowseRestoreRequestIdState: MutableState<Int>,
    posterRestorePendingState: MutableState<Boolean>
) {
    handledBrowseRestoreRequestIdState.replaceHandledBrowseRestoreRequestId(focusRestoreRequestId)
    posterRestorePendingState.replacePosterRestorePending(false)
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
    posterRestorePendingState.replacePosterRestorePending(false)
    posterAreaHasFocusState.replacePosterAreaHasFocus(false)
    posterEntryCategoryIdState.replacePosterEntryCategoryId(null)

    // In my-list-only mode only the embedded callback runs, with no category change report and no
    // focus request bump.
    if (myListOnlyMode) {
        onEmbeddedReturnToCategories()
    } else {
        onCategoryFocusEntered()
        // With no selected category, onCategoryChanged is skipped, but the counter below is still
        // raised.
        selectedCategoryState.currentSelectedCategory()?.let { category ->
            onCategoryChanged(category.id)
        }
        // A current id of 3 becomes 4. At Int.MAX_VALUE the addition wraps to Int.MIN_VALUE, which
        // still differs from the previous value.
        categoryFocusRequestIdState.replaceCategoryFocusRequestId(categoryFocusRequestIdState.currentCategoryFocusRequestId() + 1)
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
    val selectedCategory = selectedCategoryState.currentSelectedCategory()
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
    pendingRestrictedCategoryUnlockState.replacePendingRestrictedCategoryUnlock(null)
    categoryFocusRequestIdState.replaceCategoryFocusRequestId(categoryFocusRequestIdState.currentCategoryFocusRequestId() + 1)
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
    pendingRestrictedCategoryUnlockState.replacePendingRestrictedCategoryUnlock(null)
    unlockedRestrictedCategoryIdState.replaceUnlockedRestrictedCategoryId(category.id)
    // The unlock is recorded under restrictedUnlockSessionIdentity together with the category id,
    // separately from unlockedRestrictedCategoryIdState.
    RestrictedMovieBrowseUnlockSession.unlock(
        restrictedUnlockSessionIdentity,
        category.id
    )
    focusedCategoryForRestrictionState.replaceFocusedCategoryForRestriction(category)
    selectedCategoryState.replaceSelectedCategory(category)
    // The preview movie is set to null before onCategoryChanged runs for the new category.
    previewMovieState.replacePreviewMovie(null)
    onCategoryChanged(category.id)
    posterAreaHasFocusState.replacePosterAreaHasFocus(false)
    categoryFocusRequestIdState.replaceCategoryFocusRequestId(categoryFocusRequestIdState.currentCategoryFocusRequestId() + 1)
    // Content focus is entered last, after the poster focus flag and the focus request id have
    // been updated.
    onContentFocusEntered()
}

/*
 * Wraps the poster grid's Compose MutableState holders in plain read and write functions, one per
 * value. Focus requesters are created lazily for each poster index and cached in a map the caller
 * owns. When the focus target changes, the poster is either focused at once or its index is stored
 * as pending for a later pass.
 */
// State readers and writers for the movie poster grid, the focus requester lookup,
// and the callback that focuses a poster once its target index is visible.

private fun readLastTouchedMovieId(lastTouchedMovieIdState: MutableState<Int?>): Int? = lastTouchedMovieIdState.value

private fun writeLastTouchedMovieId(lastTouchedMovieIdState: MutableState<Int?>, value: Int?) {
    lastTouchedMovieIdState.value = value
}

private fun readCurrentPosterIndex(currentPosterIndexState: MutableState<Int>): Int = currentPosterIndexState.value

private fun writeCurrentPosterIndex(currentPosterIndexState: MutableState<Int>, value: Int) {
    currentPosterIndexState.value = value
}

/**
 * getOrPut adds a new FocusRequester the first time an index is looked up, so the same index
 * always returns the same requester. The map never shrinks here.
 */
private fun moviePosterFocusRequester(
    posterFocusRequesters: MutableMap<Int, FocusRequester>,
    index: Int,
): FocusRequester = posterFocusRequesters.getOrPut(index) { FocusRequester() }

private fun readHandledRestoreFocusRequestId(stateHolder: MutableState<Int>): Int = stateHolder.value

private fun writeHandledRestoreFocusRequestId(stateHolder: MutableState<Int>, value: Int) {
    stateHolder.value = value
}

private fun readHandledEntryFocusRequestId(stateHolder: MutableState<Int>): Int = stateHolder.value

private fun writeHandledEntryFocusRequestId(stateHolder: MutableState<Int>, value: Int) {
    stateHolder.value = value
}

private fun readRestoreDone(restoreDoneState: MutableState<Boolean>): Boolean = restoreDoneState.value

private fun writeRestoreDone(restoreDoneState: MutableState<Boolean>, value: Boolean) {
    restoreDoneState.value = value
}

private fun readPendingFocusIndex(pendingFocusIndexState: MutableState<Int?>): Int? = pendingFocusIndexState.value

private fun writePendingFocusIndex(pendingFocusIndexState: MutableState<Int?>, value: Int?) {
    pendingFocusIndexState.value = value
}

// Focuses the target poster right away when it is fully on screen; otherwise it is
// remembered as pending so it can be focused after scrolling.
private fun onPosterTargetIndexChanged(
    interactionEnabled: Boolean,
    movies: List<*>,
    gridState: LazyGridState,
    posterFocusRequesters: MutableMap<Int, FocusRequester>,
    pendingFocusIndexState: MutableState<Int?>,
    targetIndex: Int,
) {
    // A disabled grid or an index outside movies (for example 12 when there are 12 movies) returns
    // early and leaves the pending state unchanged.
    if (!interactionEnabled || targetIndex < 0 || targetIndex >= movies.size) return
    val layoutInfo = gridState.layoutInfo
    // The poster counts as visible only if it is listed and both its top and bottom edges lie
    // inside the viewport; a poster cut off at either edge does not count.
    val targetVisible = layoutInfo.visibleItemsInfo.any { it.index == targetIndex }
        && layoutInfo.visibleItemsInfo.find { it.index == targetIndex }?.let { targetVisibleItem ->
            targetVisibleItem.offset.y >= layoutInfo.viewportStartOffset &&
                targetVisibleItem.offset.y + targetVisibleItem.size.height <= layoutInfo.viewportEndOffset
        } == true
    // requestFocus is attempted only when the poster is fully visible and needsPosterRowScroll
    // returns false.
    if (!targetVisible || gridState.needsPosterRowScroll(targetIndex, 5)) {
        writePendingFocusIndex(pendingFocusIndexState, targetIndex)
        return
    }
    // getOrDefault turns a thrown exception into false, so a failed focus attempt also stores the
    // index as pending.
    val didFocus = runCatching {
        moviePosterFocusRequester(posterFocusRequesters, targetIndex).requestFocus()
    }.getOrDefault(false)
    if (!didFocus) {
        writePendingFocusIndex(pendingFocusIndexState, targetIndex)
    }
}
