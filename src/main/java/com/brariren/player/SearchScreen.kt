/*
 * Renders a search screen over Live TV channels, movies and TV shows that the caller passes in as
 * lists. GlobalSearchScreen holds the typed query and three result lists as remembered state. An
 * effect keyed on the trimmed query and the source lists runs computeSearchResults on
 * Dispatchers.Default and writes its Triple back into that state. The state then decides what the
 * column shows: history or a prompt, a no-results message, or a sectioned list. Every result row
 * is a SearchResultButton. Picking a result first reports the trimmed query through
 * onSearchCommitted, then calls the matching selection callback.
 */
package com.brariren.player

import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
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
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil3.compose.AsyncImage

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * These getters read BrarirenThemeState.palette afresh on every access instead of capturing a colour
 * at initialization. searchPrimaryText is internal so other files in the module can share it.
 */
internal val searchPrimaryText get() = BrarirenThemeState.palette.primaryText
private val searchBackground get() = BrarirenThemeState.palette.background
private val searchCard get() = BrarirenThemeState.palette.raisedSurface
private val searchOrange get() = BrarirenThemeState.palette.accent
private val searchSecondaryText get() = BrarirenThemeState.palette.secondaryText
/**
 * interactionEnabled gates the text field and every result button together. The result lists start
 * empty and are only filled by the search effect below.
 */
@Composable
fun GlobalSearchScreen(
    liveChannels: List<SearchLiveItem>,
    interactionEnabled: Boolean = true,
    movies: List<XtreamMovie>,
    series: List<XtreamSeries>,
    moviesAndShowsEnabled: Boolean,
    isCatalogLoading: Boolean,
    catalogError: String?,
    showSearchHistory: Boolean = true,
    searchHistory: List<String> = emptyList(),
    onSearchCommitted: (String) -> Unit = {},
    onLiveSelected: (SearchLiveItem) -> Unit,
    onMovieSelected: (XtreamMovie) -> Unit,
    onSeriesSelected: (XtreamSeries) -> Unit
) {
    var query by remember { mutableStateOf("") }
    var liveResults by remember { mutableStateOf<List<SearchLiveItem>>(emptyList()) }
    var movieResults by remember { mutableStateOf<List<XtreamMovie>>(emptyList()) }
    var seriesResults by remember { mutableStateOf<List<XtreamSeries>>(emptyList()) }
    val searchFocusRequester = remember { FocusRequester() }
    // Keyed on interactionEnabled, so focus is requested again each time interaction flips back to
    // true. The effect runs after composition, when the focusRequester modifier on the text field
    // is already attached.
    LaunchedEffect(interactionEnabled) { if (interactionEnabled) searchFocusRequester.requestFocus() }

    // Trimming before the value becomes an effect key means "news " and "news" are the same key,
    // so typing trailing spaces does not restart the search. The same trimmed value is used for
    // the blank check, the no-results message and onSearchCommitted.
    val cleanQuery = query.trim()
    // Results are recomputed off the main thread whenever the query or any source list changes.
    LaunchedEffect(cleanQuery, liveChannels, movies, series) {
        // results is a Triple of live, movie and series lists. When a key changes, LaunchedEffect
        // cancels the running coroutine, and withContext resumes cancellably. A stale search for
        // an older query therefore never reaches the assignments below.
        val results = withContext(Dispatchers.Default) {
            computeSearchResults(liveChannels, movies, series, cleanQuery)
        }
        // All three lists are assigned together after the background work. Sections from one query
        // are never shown mixed with another's, and until then the previous results stay on
        // screen.
        liveResults = results.first
        movieResults = results.second
        seriesResults = results.third
    }

    // imePadding keeps the field and results above the on-screen keyboard.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(searchBackground)
            .imePadding()
            .padding(horizontal = 28.dp, vertical = 22.dp)
    ) {
        Text("Search", color = searchPrimaryText, fontSize = 28.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(14.dp))
        OutlinedTextField(
            value = query,
            onValueChange = { query = it },
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(searchFocusRequester),
            enabled = interactionEnabled,
            label = { Text("Search channels, movies and TV shows") },
            placeholder = { Text("Type a name...") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text, imeAction = ImeAction.Done),
            singleLine = true,
            colors = OutlinedTextFieldDefaults.colors(
                cursorColor = searchOrange,
                focusedBorderColor = Color.White,
                focusedLabelColor = Color.White
            )
        )
        Spacer(Modifier.height(18.dp))

        // The banner appears only when movies and shows are part of search. Live TV results are
        // still shown while the catalog loads.
        val moviesAndShowsLoading = isCatalogLoading && moviesAndShowsEnabled
        if (moviesAndShowsLoading) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(searchCard, RoundedCornerShape(8.dp))
                    .padding(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    color = searchOrange,
                    strokeWidth = 2.dp
                )
                Spacer(Modifier.width(12.dp))
                Text("Loading Movies and TV Shows for search...", color = searchSecondaryText, fontSize = 14.sp)
            }
            Spacer(Modifier.height(12.dp))
        }

        // The catalog error is shown whether or not a query has been typed.
        if (!catalogError.isNullOrBlank()) {
            Text(catalogError, color = Color(0xFFFF8A80), fontSize = 13.sp)
            Spacer(Modifier.height(10.dp))
        }

        // With a blank query the result state may still hold lists from an earlier query, but they
        // are never drawn here. return@Column leaves the Column content lambda, so nothing below
        // renders.
        if (cleanQuery.isBlank()) {
            if (showSearchHistory && searchHistory.isNotEmpty()) {
                LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    item(key = "search_history_header") { SearchSectionHeader("Recent searches", searchHistory.size) }
                    // Each entry's text is its lazy key, and LazyColumn rejects duplicate keys, so
                    // searchHistory must not repeat a string. Tapping an entry sets the query,
                    // which changes cleanQuery and reruns the search effect.
                    items(searchHistory, key = { "search_history_$it" }) { item ->
                        SearchResultButton(
                            enabled = interactionEnabled,
                            onClick = { query = item }
                        ) {
                            Text(item, color = searchPrimaryText, fontSize = 16.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                    }
                }
            } else {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text(
                        text = if (moviesAndShowsEnabled) "Type a channel, movie or TV Show name." else "Type a Live TV channel or category name.",
                        color = searchSecondaryText,
                        fontSize = 17.sp
                    )
                }
            }
            return@Column
        }

        val hasAnyResult = liveResults.isNotEmpty() || movieResults.isNotEmpty() || seriesResults.isNotEmpty()
        // While the loading banner shows, an empty result set falls through to an empty list
        // instead of "No results". Movies or shows may still arrive. For example, a query with no
        // live match during loading shows only the loading banner.
        if (!hasAnyResult && !moviesAndShowsLoading) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("No results for \"$cleanQuery\"", color = searchSecondaryText, fontSize = 17.sp)
            }
            return@Column
        }

        // Each select lambda commits the trimmed query before handing the item on. A search is
        // reported only when it leads to a selection, not on every keystroke.
        val selectLive: (SearchLiveItem) -> Unit = { live ->
            onSearchCommitted(cleanQuery)
            onLiveSelected(live)
        }
        val selectMovie: (XtreamMovie) -> Unit = { movie ->
            onSearchCommitted(cleanQuery)
            onMovieSelected(movie)
        }
        val selectSeries: (XtreamSeries) -> Unit = { show ->
            onSearchCommitted(cleanQuery)
            onSeriesSelected(show)
        }

        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            if (liveResults.isNotEmpty()) {
                item(key = "live_header") { SearchSectionHeader("Live TV", liveResults.size) }
                // The key joins number and name, for example "live_101_News". Two channels sharing
                // both values would produce a duplicate key.
                items(liveResults, key = { "live_${it.number}_${it.name}" }) { item ->
                    SearchLiveRow(
                        channel = item,
                        interactionEnabled = interactionEnabled
                    ) { selectLive(item) }
                }
                // Spacer items with fixed keys separate the sections. The series section, being
                // last, gets no trailing spacer.
                item(key = "live_space") { Spacer(Modifier.height(8.dp)) }
            }
            if (movieResults.isNotEmpty()) {
                item(key = "movies_header") { SearchSectionHeader("Movies", movieResults.size) }
                // Movies and series pass an empty subtitle, so SearchPosterRow always skips its
                // subtitle line for them.
                items(movieResults, key = { "movie_${it.streamId}" }) { item ->
                    SearchPosterRow(
                        interactionEnabled = interactionEnabled,
                        title = item.name,
                        subtitle = "",
                        posterUrl = item.posterUrl,
                        typeLabel = "MOVIE"
                    ) { selectMovie(item) }
                }
                item(key = "movies_space") { Spacer(Modifier.height(8.dp)) }
            }
            if (seriesResults.isNotEmpty()) {
                item(key = "series_header") { SearchSectionHeader("TV Shows", seriesResults.size) }
                items(seriesResults, key = { "series_${it.seriesId}" }) { item ->
                    SearchPosterRow(
                        interactionEnabled = interactionEnabled,
                        title = item.name,
                        subtitle = "",
                        posterUrl = item.posterUrl,
                        typeLabel = "SERIES"
                    ) { selectSeries(item) }
                }
            }
        }
    }
}

/**
 * Matches the trimmed query against each list, ignoring case: a live channel by its name or its
 * group, a movie or a series by its name. A blank query matches nothing. The lists keep the order
 * they were given in; restricted categories are left out by the caller before the lists come here
 * (searchableCategoryIds).
 */
internal fun computeSearchResults(
    liveChannels: List<SearchLiveItem>,
    movies: List<XtreamMovie>,
    series: List<XtreamSeries>,
    query: String
): Triple<List<SearchLiveItem>, List<XtreamMovie>, List<XtreamSeries>> {
    val needle = query.trim()
    if (needle.isEmpty()) return Triple(emptyList(), emptyList(), emptyList())
    fun matches(text: String) = text.contains(needle, ignoreCase = true)
    return Triple(
        liveChannels.filter { matches(it.name) || matches(it.group) },
        movies.filter { matches(it.name) },
        series.filter { matches(it.name) }
    )
}

/**
 * Shows the section title in uppercase with the accent colour, followed by the number of results
 * in that section.
 */
@Composable
private fun SearchSectionHeader(title: String, count: Int) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 4.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(title.uppercase(), color = searchOrange, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.width(8.dp))
        Text("$count", color = searchSecondaryText, fontSize = 12.sp)
    }
}

/**
 * Draws a fixed "TV" badge in place of a logo, then the channel number, the name passed through
 * channelDisplayName, and the group on a second line.
 */
@Composable
private fun SearchLiveRow(
    channel: SearchLiveItem,
    interactionEnabled: Boolean,
    onClick: () -> Unit
) {
    SearchResultButton(enabled = interactionEnabled, onClick = onClick) {
        Box(
            modifier = Modifier
                .size(48.dp)
                .background(Color(0xFF30353A), RoundedCornerShape(7.dp)),
            contentAlignment = Alignment.Center
        ) {
            Text("TV", color = searchPrimaryText, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.width(14.dp))
        // weight(1f) lets the text column take the rest of the row, so long names ellipsize
        // instead of pushing the row wider.
        Column(modifier = Modifier.weight(1f)) {
            Text("${channel.number}  ${channelDisplayName(channel.name)}", color = searchPrimaryText, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Spacer(Modifier.height(3.dp))
            Text(channel.group, color = searchSecondaryText, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

/**
 * The 48 by 70 box gives posters a portrait frame. The grey background shows behind a poster that
 * is still loading.
 */
@Composable
private fun SearchPosterRow(
    interactionEnabled: Boolean,
    title: String,
    subtitle: String,
    posterUrl: String,
    typeLabel: String,
    onClick: () -> Unit
) {
    SearchResultButton(enabled = interactionEnabled, onClick = onClick) {
        Box(
            modifier = Modifier
                .width(48.dp)
                .height(70.dp)
                .background(Color(0xFF30353A), RoundedCornerShape(6.dp)),
            contentAlignment = Alignment.Center
        ) {
            // Coil loads the poster only for a non-blank URL. Otherwise typeLabel ("MOVIE" or
            // "SERIES") fills the frame, so a row never has an empty box.
            if (posterUrl.isNotBlank()) {
                AsyncImage(
                    model = posterUrl,
                    contentDescription = title,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
            } else {
                Text(typeLabel, color = searchPrimaryText, fontSize = 10.sp, fontWeight = FontWeight.Bold)
            }
        }
        Spacer(Modifier.width(14.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(title, color = searchPrimaryText, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (subtitle.isNotBlank()) {
                Spacer(Modifier.height(3.dp))
                Text(subtitle, color = searchSecondaryText, fontSize = 13.sp)
            }
        }
    }
}

/**
 * A full-width card button that shows focus with a border. The content lambda is a RowScope so
 * callers can use weight on their columns.
 */
@Composable
private fun SearchResultButton(
    enabled: Boolean,
    onClick: () -> Unit,
    content: @Composable RowScope.() -> Unit
) {
    // Focus is tracked per button, since each instance remembers its own flag.
    var focused by remember { mutableStateOf(false) }
    Button(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .onFocusChanged { focused = it.isFocused },
        enabled = enabled,
        shape = RoundedCornerShape(9.dp),
        colors = ButtonDefaults.buttonColors(containerColor = searchCard),
        border = BorderStroke(
            if (focused) 2.dp else 1.dp,
            if (focused) Color.White else Color.Transparent
        ),
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp)
    ) {
        content()
    }
}
