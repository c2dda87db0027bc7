/*
 * Wraps an Xtream-style player API over HTTP: it signs in, lists live, movie and series categories
 * and their entries, and fetches details for a single movie or series. JSON replies are turned
 * into model objects, and each one carries a playable stream URL built locally from the session.
 * Each public suspend function runs on Dispatchers.IO through ioResult, so any exception thrown
 * inside, including the error() calls, reaches the caller as a failed Result. All network traffic
 * goes through requestPlayerApi, which adds the session credentials to a player_api.php query and
 * tries an https form of an http address before the address itself. authenticate turns raw user
 * input into the XtreamSession that every other call takes.
 */
package com.brariren.player

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object XtreamApi {
    /**
     * Id shared by the synthetic "All" entry at the head of each category list.
     */
    private const val ALL_CATEGORY_ID = ""

    /**
     * Trims and checks the input, then sends one request without an action, which returns the
     * account block. It accepts the login only when user_info.auth reads as 1 and the status is
     * not Banned, Disabled or Expired, and then returns the session together with the account
     * details.
     */
    suspend fun authenticate(serverUrl: String, username: String, password: String): Result<XtreamLogin> = ioResult {
        val cleanServer = normalizeServerUrl(serverUrl)
        val cleanUsername = username.trim()
        val cleanPassword = password.trim()
        if (cleanUsername.isBlank()) error("Username is required.")
        if (cleanPassword.isBlank()) error("Password is required.")

        // Used only for the login request; the session that is returned is built after every check
        // has passed.
        val temporarySession = XtreamSession(cleanServer, cleanUsername, cleanPassword)
        val response = requestPlayerApi(temporarySession)
        val root = JSONObject(response)
        val userInfo = root.optJSONObject("user_info") ?: error("The server did not return Xtream account information.")
        // flexibleInt accepts either 1 or "1"; a missing or unparsable value reads as 0 and is
        // rejected.
        val auth = userInfo.flexibleInt("auth")
        if (auth != 1) error("The Xtream username or password was not accepted.")

        // The comparison ignores case, and any other status, including a missing or blank one, is
        // allowed through.
        val status = userInfo.optString("status", "").trim()
        if (status.equals("Banned", ignoreCase = true) ||
            status.equals("Disabled", ignoreCase = true) ||
            status.equals("Expired", ignoreCase = true)
        ) {
            error("This Xtream account is $status.")
        }

        // Blank entries are dropped, and a missing array gives an empty list.
        val outputFormats = userInfo.optJSONArray("allowed_output_formats")?.readStringArray().orEmpty()
        val liveExtension = ""
        val session = XtreamSession(
            serverUrl = cleanServer,
            username = cleanUsername,
            password = cleanPassword,
            liveExtension = liveExtension
        )
        // Every field that the server omits becomes a blank string, except username, which falls
        // back to the name that was entered.
        val account = XtreamAccountInfo(
            username = userInfo.optString("username", cleanUsername),
            status = status,
            expirationDate = userInfo.optString("exp_date", ""),
            maxConnections = userInfo.optString("max_connections", ""),
            activeConnections = userInfo.optString("active_cons", ""),
            allowedOutputFormats = outputFormats
        )
        XtreamLogin(session, account)
    }

    /**
     * Prepends a synthetic "All Channels" entry to the provider's categories so the caller can
     * offer an unfiltered view.
     */
    suspend fun getLiveCategories(session: XtreamSession): Result<List<XtreamCategory>> = ioResult {
        val response = requestPlayerApi(session, "get_live_categories")
        listOf(
            XtreamCategory(
                id = ALL_CATEGORY_ID,
                name = "All Channels",
                contentType = XtreamContentType.LIVE,
                isAll = true
            )
        ) + parseCategories(response, XtreamContentType.LIVE)
    }

    /**
     * A null or blank categoryId sends no filter, so the server returns every live stream.
     */
    suspend fun getLiveChannels(
        session: XtreamSession,
        categoryId: String? = null
    ): Result<List<XtreamLiveChannel>> = ioResult {
        val parameters = categoryParameter(categoryId)
        val response = requestPlayerApi(session, "get_live_streams", parameters)
        val array = JSONArray(response)
        val items = mutableListOf<XtreamLiveChannel>()
        for (index in 0 until array.length()) {
            // Entries that are not objects, or whose stream_id is not a positive number (0, "abc"
            // or missing), are skipped.
            val item = array.optJSONObject(index) ?: continue
            val streamId = item.flexibleInt("stream_id")
            if (streamId <= 0) continue
            val name = item.optString("name", "Channel")
            val categoryIdValue = item.optString("category_id", "")
            // The helper is given every key/value pair of the entry as a lazy sequence.
            val providerAdult = providerAdultFlag(item.keys().asSequence().map { key -> key to item.opt(key) })
            // Tries three key spellings in order and takes the first one that is not blank.
            val logo = item.optString("stream_icon", "")
                .ifBlank { item.optString("streamIcon", "") }
                .ifBlank { item.optString("logo", "") }
            val epgChannelId = item.optString("epg_channel_id", "")
                .ifBlank { item.optString("", "") }
            // The URL is built locally from the session and the stream id; no extra request is
            // made.
            val streamUrl = buildLiveStreamUrl(session, streamId)
            // number is null when num is missing, zero or negative.
            items += XtreamLiveChannel(
                streamId = streamId,
                name = name,
                categoryId = categoryIdValue,
                logoUrl = logo,
                epgChannelId = epgChannelId,
                streamUrl = streamUrl,
                number = item.flexibleInt("num").takeIf { it > 0 },
                isAdult = providerAdult
            )
        }
        items
    }

    /**
     * Same pattern as the live categories, with an "All Movies" entry first.
     */
    suspend fun getMovieCategories(session: XtreamSession): Result<List<XtreamCategory>> = ioResult {
        val response = requestPlayerApi(session, "get_vod_categories")
        listOf(
            XtreamCategory(
                id = ALL_CATEGORY_ID,
                name = "All Movies",
                contentType = XtreamContentType.MOVIE,
                isAll = true
            )
        ) + parseCategories(response, XtreamContentType.MOVIE)
    }

    /**
     * Parses the movie list the same way getLiveChannels parses channels; entries without a
     * positive stream_id are dropped.
     */
    suspend fun getMovies(
        session: XtreamSession,
        categoryId: String? = null
    ): Result<List<XtreamMovie>> = ioResult {
        val response = requestPlayerApi(session, "get_vod_streams", categoryParameter(categoryId))
        val array = JSONArray(response)
        val items = mutableListOf<XtreamMovie>()
        for (index in 0 until array.length()) {
            val item = array.optJSONObject(index) ?: continue
            val streamId = item.flexibleInt("stream_id")
            if (streamId <= 0) continue
            // When the server gives no container extension it stays blank and is passed to the URL
            // builder as it is.
            val extension = item.optString("container_extension", "").ifBlank { "" }
            val providerAdult = providerAdultFlag(item.keys().asSequence().map { key -> key to item.opt(key) })
            items += XtreamMovie(
                streamId = streamId,
                name = item.optString("name", "Movie"),
                categoryId = item.optString("category_id", ""),
                posterUrl = item.optString("stream_icon", ""),
                rating = item.optString("rating", ""),
                year = item.optString("year", ""),
                extension = extension,
                streamUrl = buildMovieStreamUrl(session, streamId, extension),
                isAdult = providerAdult
            )
        }
        items
    }

    suspend fun getMovieInfo(
        session: XtreamSession,
        movie: XtreamMovie
    ): Result<XtreamMovieInfo> = ioResult {
        // Looks up details by the movie's stream id; the list entry passed in supplies a fallback
        // for most fields.
        val response = requestPlayerApi(session, "get_vod_info", mapOf("" to movie.streamId.toString()))
        val root = JSONObject(response)
        // Missing info or movie_data objects are replaced by empty ones, so the lookups below fall
        // back instead of failing.
        val info = root.optJSONObject("info") ?: JSONObject()
        val movieData = root.optJSONObject("movie_data") ?: JSONObject()
        // The extension from movie_data wins; if it is blank, the list entry's extension is used,
        // and the stream URL is rebuilt with the result.
        val extension = movieData.optString("container_extension", movie.extension).ifBlank { movie.extension }
        // Fallback chains run left to right, e.g. releaseDate tries "releasedate", then
        // "releaseDate", then the year from the list entry.
        XtreamMovieInfo(
            streamId = movie.streamId,
            name = info.optString("name", movie.name),
            plot = firstNonBlank(info.optString("plot", ""), info.optString("description", "")),
            genre = info.optString("genre", ""),
            releaseDate = firstNonBlank(info.optString("releasedate", ""), info.optString("releaseDate", ""), movie.year),
            rating = firstNonBlank(info.optString("rating", ""), movie.rating),
            duration = info.optString("duration", ""),
            posterUrl = firstNonBlank(info.optString("movie_image", ""), movie.posterUrl),
            backdropUrl = firstBackdrop(info.opt("backdrop_path")),
            streamUrl = buildMovieStreamUrl(session, movie.streamId, extension)
        )
    }

    /**
     * Same pattern, with an "All TV Shows" entry first.
     */
    suspend fun getSeriesCategories(session: XtreamSession): Result<List<XtreamCategory>> = ioResult {
        val response = requestPlayerApi(session, "get_series_categories")
        listOf(
            XtreamCategory(
                id = ALL_CATEGORY_ID,
                name = "All TV Shows",
                contentType = XtreamContentType.SERIES,
                isAll = true
            )
        ) + parseCategories(response, XtreamContentType.SERIES)
    }

    suspend fun getSeries(
        session: XtreamSession,
        categoryId: String? = null
    ): Result<List<XtreamSeries>> = ioResult {
        val response = requestPlayerApi(session, "get_series", categoryParameter(categoryId))
        val array = JSONArray(response)
        val items = mutableListOf<XtreamSeries>()
        for (index in 0 until array.length()) {
            val item = array.optJSONObject(index) ?: continue
            // Series are keyed by series_id rather than stream_id; entries whose id is not
            // positive are skipped.
            val seriesId = item.flexibleInt("series_id")
            if (seriesId <= 0) continue
            val providerAdult = providerAdultFlag(item.keys().asSequence().map { key -> key to item.opt(key) })
            items += XtreamSeries(
                seriesId = seriesId,
                name = item.optString("name", "TV Show"),
                categoryId = item.optString("category_id", ""),
                posterUrl = firstNonBlank(item.optString("cover", ""), item.optString("stream_icon", "")),
                rating = item.optString("rating", ""),
                year = item.optString("year", ""),
                isAdult = providerAdult
            )
        }
        items
    }

    suspend fun getSeriesInfo(
        session: XtreamSession,
        series: XtreamSeries
    ): Result<XtreamSeriesInfo> = ioResult {
        var response = requestPlayerApi(session, "get_series_info", mapOf("series_id" to series.seriesId.toString()))
        var root = JSONObject(response)
        // Retry with the alternate parameter name when the response has neither episodes nor info.
        if (root.optJSONObject("episodes") == null && root.optJSONObject("info") == null) {
            response = requestPlayerApi(session, "get_series_info", mapOf("series" to series.seriesId.toString()))
            root = JSONObject(response)
        }
        // Absent blocks become empty objects, so a reply without episodes yields a series with no
        // seasons rather than a failure.
        val info = root.optJSONObject("info") ?: JSONObject()
        val episodesObject = root.optJSONObject("episodes") ?: JSONObject()
        val seasonKeys = mutableListOf<String>()
        val keys = episodesObject.keys()
        while (keys.hasNext()) seasonKeys += keys.next()
        // Sorts season keys by numeric value rather than as text, so "10","2","x","1" becomes
        // "1","2","10","x". Non-numeric keys map to Int.MAX_VALUE and go last, and the stable sort
        // keeps them in server order.
        seasonKeys.sortBy { it.toIntOrNull() ?: Int.MAX_VALUE }

        val seasons = mutableListOf<XtreamSeason>()
        for (seasonKey in seasonKeys) {
            // A season key whose value is not an array is skipped entirely.
            val episodeArray = episodesObject.optJSONArray(seasonKey) ?: continue
            // A non-numeric season key becomes season 0, which is named "Episodes" below.
            val seasonNumber = seasonKey.toIntOrNull() ?: 0
            val episodes = mutableListOf<XtreamEpisode>()
            for (episodeIndex in 0 until episodeArray.length()) {
                val item = episodeArray.optJSONObject(episodeIndex) ?: continue
                val episodeId = item.flexibleInt("")
                // Episodes without a positive id are skipped, since the id is needed for the
                // stream URL.
                if (episodeId <= 0) continue
                // Falls back to the 1-based array position, so the third entry without episode_num
                // becomes episode 3. Skipped entries still count toward that position.
                val episodeNumber = item.flexibleInt("episode_num").takeIf { it > 0 } ?: (episodeIndex + 1)
                val extension = item.optString("container_extension", "").ifBlank { "" }
                val episodeInfo = item.optJSONObject("info") ?: JSONObject()
                episodes += XtreamEpisode(
                    id = episodeId,
                    seasonNumber = seasonNumber,
                    episodeNumber = episodeNumber,
                    title = item.optString("title", "Episode $episodeNumber"),
                    plot = firstNonBlank(episodeInfo.optString("plot", ""), episodeInfo.optString("description", "")),
                    duration = episodeInfo.optString("duration", ""),
                    rating = episodeInfo.optString("rating", ""),
                    posterUrl = firstNonBlank(
                        episodeInfo.optString("movie_image", ""),
                        episodeInfo.optString("cover_big", ""),
                        episodeInfo.optString("still_path", ""),
                        item.optString("movie_image", ""),
                        item.optString("stream_icon", "")
                    ),
                    extension = extension,
                    streamUrl = buildSeriesStreamUrl(session, episodeId, extension)
                )
            }
            // A season is added even when all of its episodes were skipped, which leaves it with
            // an empty list.
            seasons += XtreamSeason(
                seasonNumber = seasonNumber,
                name = if (seasonNumber > 0) "Season $seasonNumber" else "Episodes",
                episodes = episodes
            )
        }

        // Series-level fields prefer the info block and fall back to the name, year, rating and
        // poster of the list entry.
        XtreamSeriesInfo(
            seriesId = series.seriesId,
            name = info.optString("name", series.name),
            plot = firstNonBlank(info.optString("plot", ""), info.optString("description", "")),
            genre = info.optString("genre", ""),
            releaseDate = firstNonBlank(info.optString("releaseDate", ""), info.optString("releasedate", ""), series.year),
            rating = firstNonBlank(info.optString("rating", ""), series.rating),
            posterUrl = firstNonBlank(info.optString("cover", ""), series.posterUrl),
            backdropUrl = firstBackdrop(info.opt("backdrop_path")),
            seasons = seasons,
            fanartUrl = firstNonBlank(
                info.optString("", ""),
                info.optString("", ""),
                root.optString("", "")
            ),
            tmdbCoverUrl = firstNonBlank(
                info.optString("", ""),
                info.optString("", ""),
                info.optString("", ""),
                root.optString("", "")
            )
        )
    }

    /**
     * Entries without a non-blank category_id and category_name are dropped. A category counts as
     * adult when the provider flag says so or when its name contains "For Adults", ignoring case.
     */
    internal fun parseCategories(response: String, type: XtreamContentType): List<XtreamCategory> {
        val array = JSONArray(response)
        val categories = mutableListOf<XtreamCategory>()
        for (index in 0 until array.length()) {
            val item = array.optJSONObject(index) ?: continue
            val id = item.optString("category_id", "").trim()
            val name = item.optString("category_name", "").trim()
            if (id.isBlank() || name.isBlank()) continue
            val providerAdult = providerAdultFlag(item.keys().asSequence().map { key -> key to item.opt(key) })
            categories += XtreamCategory(
                id = id,
                name = name,
                contentType = type,
                isAdult = providerAdult || name.contains("For Adults", ignoreCase = true)
            )
        }
        return categories
    }

    private fun categoryParameter(categoryId: String?): Map<String, String> {
        // Null or blank means no filter parameter, so the request covers every category.
        return if (categoryId.isNullOrBlank()) emptyMap() else mapOf("category_id" to categoryId)
    }

    /**
     * Tries each candidate base URL in order and returns the first body that arrives. Any
     * Throwable from a candidate is recorded, including non-2xx and empty-body errors from
     * httpGet, so a failing https attempt falls back to http. When every candidate fails, the last
     * error is rethrown.
     */
    private fun requestPlayerApi(
        session: XtreamSession,
        action: String? = null,
        parameters: Map<String, String> = emptyMap()
    ): String {
        val candidates = buildServerCandidates(session.serverUrl)
        var lastError: Throwable? = null
        for (serverUrl in candidates) {
            try {
                val url = buildPlayerApiUrl(serverUrl, session.username, session.password, action, parameters)
                return httpGet(url)
            } catch (error: Throwable) {
                lastError = error
            }
        }
        throw lastError ?: IllegalStateException("Unable to connect to the Xtream server.")
    }

    /**
     * Builds the query in the order username, password, optional action, then extra parameters.
     * Each key and value is form-encoded, so a password "a b&c" becomes "a+b%26c". Leaving out the
     * action gives the account-info request used by authenticate.
     */
    private fun buildPlayerApiUrl(
        serverUrl: String,
        username: String,
        password: String,
        action: String?,
        parameters: Map<String, String>
    ): String {
        val query = mutableListOf(
            "username=${encodeQuery(username)}",
            "password=${encodeQuery(password)}"
        )
        if (!action.isNullOrBlank()) query += "action=${encodeQuery(action)}"
        parameters.forEach { (key, value) -> query += "${encodeQuery(key)}=${encodeQuery(value)}" }
        return "$serverUrl/player_api.php?${query.joinToString("&")}"
    }

    private fun buildLiveStreamUrl(session: XtreamSession, streamId: Int): String {
        // Credentials go in as path segments through encodePath, so a space becomes %20 rather
        // than +.
        return "${session.serverUrl}/live/${encodePath(session.username)}/${encodePath(session.password)}/$streamId.${session.liveExtension}"
    }

    private fun buildMovieStreamUrl(session: XtreamSession, streamId: Int, extension: String): String {
        return "${session.serverUrl}/movie/${encodePath(session.username)}/${encodePath(session.password)}/$streamId.$extension"
    }

    private fun buildSeriesStreamUrl(session: XtreamSession, episodeId: Int, extension: String): String {
        return "${session.serverUrl}/series/${encodePath(session.username)}/${encodePath(session.password)}/$episodeId.$extension"
    }

    private fun buildServerCandidates(inputServerUrl: String): List<String> {
        val normalized = inputServerUrl.trim().trimEnd(*charArrayOf())
        return if (normalized.startsWith("http://", ignoreCase = true)) {
            listOf("https://${normalized.substringAfter("://")}", normalized)
        } else {
            listOf(normalized)
        }
    }

    private fun normalizeServerUrl(input: String): String {
        val value = input.trim().trimEnd(*charArrayOf())
        if (value.isBlank()) error("Server URL is required.")
        return if (value.startsWith("https://", true) || value.startsWith("http://", true)) value else "http://$value"
    }

    /**
     * Performs one GET with a 12 s connect timeout and a 30 s read timeout and returns the whole
     * body as text. A non-2xx status or a blank body throws. disconnect runs in finally, so the
     * connection is released on both success and failure.
     */
    private fun httpGet(url: String): String {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.apply {
                requestMethod = "GET"
                connectTimeout = 12_000
                readTimeout = 30_000
                instanceFollowRedirects = true
                setRequestProperty("User-Agent", "brariRen/1.0")
                setRequestProperty("Accept", "application/json")
            }
            val code = connection.responseCode
            if (code !in 200..299) error("Xtream server returned HTTP $code.")
            val body = connection.inputStream.bufferedReader().use { it.readText() }
            if (body.isBlank()) error("Xtream server returned an empty response.")
            return body
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Reads an int from either a JSON number or a numeric string. Numbers are truncated by toInt
     * (3.9 gives 3), and strings that do not parse (" 12", "1.5") or other types give 0, as does a
     * missing key.
     */
    private fun JSONObject.flexibleInt(key: String): Int {
        val value = opt(key) ?: return 0
        return when (value) {
            is Number -> value.toInt()
            is String -> value.toIntOrNull() ?: 0
            else -> 0
        }
    }

    /**
     * Keeps only the non-blank string forms of the array's elements, in their original order.
     */
    private fun JSONArray.readStringArray(): List<String> {
        val values = mutableListOf<String>()
        for (index in 0 until length()) {
            val value = optString(index, "")
            if (value.isNotBlank()) values += value
        }
        return values
    }

    /**
     * The backdrop may arrive as an array or as a single string; an array gives its first element,
     * a string is used as it is, and anything else or an empty array gives a blank.
     */
    private fun firstBackdrop(value: Any?): String {
        return when (value) {
            is JSONArray -> if (value.length() > 0) value.optString(0, "") else ""
            is String -> value
            else -> ""
        }
    }

    /**
     * Returns the first argument that is not blank, or a blank string when there is none.
     */
    private fun firstNonBlank(vararg values: String): String {
        return values.firstOrNull { !it.isBlank() }.orEmpty()
    }

    /**
     * Form encoding, suited to query values, where a space becomes +.
     */
    private fun encodeQuery(value: String): String = URLEncoder.encode(value, "UTF-8")

    /**
     * A + would not mean a space in a URL path, so it is replaced with %20.
     */
    private fun encodePath(value: String): String = URLEncoder.encode(value, "UTF-8").replace("+", "%20")

    /**
     * Moves the blocking work onto the IO dispatcher and wraps the result or any thrown exception
     * in a Result.
     */
    private suspend fun <T> ioResult(block: () -> T): Result<T> = withContext(Dispatchers.IO) {
        runCatching(block)
    }
}
