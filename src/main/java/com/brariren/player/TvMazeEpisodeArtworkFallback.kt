/*
 * Resolves per-episode artwork URLs for a series from the TVmaze API and returns them as a map
 * keyed by episodeArtworkKey(season, number). load is the only entry point: it builds a cache key,
 * checks an in-process map, then a SharedPreferences JSON cache that expires after thirty days,
 * and only then goes to the network on the IO dispatcher. The network path tries IMDb and TheTVDB
 * id lookups first, then a scored multi-result search, then a single-search call, and stops at the
 * first non-empty result. Every failure along the way becomes an empty map, and an empty map is
 * never cached.
 */
package com.brariren.player

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * As a singleton object, its memory cache is shared by every caller in the process.
 */
object TvMazeEpisodeArtworkFallback {
    private const val PREFS_NAME = "tvmaze_episode_art_cache_v4"
    /**
     * Thirty days in milliseconds (30 × 24 × 60 × 60 × 1000 = 2,592,000,000). Every factor is
     * Long, so the product does not overflow Int.
     */
    private const val CACHE_MAX_AGE_MS = 30L * 24L * 60L * 60L * 1000L
    /**
     * Every access synchronizes on this map, because load can run on several coroutines at once.
     * Nothing in the object ever removes an entry.
     */
    private val memoryCache = mutableMapOf<String, Map<String, String>>()

    suspend fun load(
        context: Context,
        seriesName: String,
        seriesYear: String,
        imdbId: String = "",
        tvdbId: String = ""
    ): Map<String, String> {
        val cleanName = cleanedTitleForArtworkSearch(seriesName)
        // Keeps only the first tt-prefixed id, lowercased, so "TT123 " and "tt123" give the same
        // key. No match gives an empty string.
        val normalizedImdb = Regex("(?i)tt\\d+").find(imdbId)?.value?.lowercase(Locale.ROOT).orEmpty()
        // Keeps only the first run of digits, so "id-81189" becomes "81189".
        val normalizedTvdb = Regex("\\d+").find(tvdbId)?.value.orEmpty()
        // The key joins the normalized title, the trimmed year and both ids with "|". The same
        // show requested with and without ids is therefore cached under separate entries.
        val cacheKey = listOf(
            normalizedTitleForArtworkMatch(cleanName),
            seriesYear.trim(),
            normalizedImdb,
            normalizedTvdb
        ).joinToString("|")

        synchronized(memoryCache) {
            // The return inside let exits load directly with the memory hit.
            memoryCache[cacheKey]?.let { return it }
        }

        val diskCached = readDiskCache(context, cacheKey)
        // An empty stored map counts as a miss and falls through to the network. So do an expired
        // or unreadable entry, since both come back as null.
        if (!diskCached.isNullOrEmpty()) {
            synchronized(memoryCache) {
                memoryCache[cacheKey] = diskCached
            }
            return diskCached
        }

        // The blocking HTTP calls run on Dispatchers.IO. The ids passed here are already
        // normalized, but the raw name is passed because loadFromNetwork builds its own name
        // candidates.
        val loaded = withContext(Dispatchers.IO) {
            loadFromNetwork(
                seriesName = seriesName,
                seriesYear = seriesYear,
                imdbId = normalizedImdb,
                tvdbId = normalizedTvdb
            )
        }

        // Empty results are stored in neither cache, so a later call retries the network.
        if (loaded.isNotEmpty()) {
            synchronized(memoryCache) {
                memoryCache[cacheKey] = loaded
            }
            writeDiskCache(context, cacheKey, loaded)
        }

        return loaded
    }

    private fun loadFromNetwork(
        seriesName: String,
        seriesYear: String,
        imdbId: String,
        tvdbId: String
    ): Map<String, String> {
        // Id lookups come first because they do not depend on title matching.
        val lookupResult = loadFromExternalIdLookup(imdbId, tvdbId)
        if (lookupResult.isNotEmpty()) return lookupResult

        val rawName = seriesName.trim()
        if (rawName.isBlank()) return emptyMap()

        // Both the cleaned and the raw name are tried. distinct drops the second when cleaning
        // leaves the name unchanged.
        val candidates = listOf(cleanedTitleForArtworkSearch(rawName), rawName)
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .distinct()

        // Every candidate goes through the scored search before any candidate reaches
        // singlesearch.
        candidates.forEach { queryName ->
            val searchResults = loadFromSearchResults(queryName, seriesYear)
            if (searchResults.isNotEmpty()) return searchResults
        }

        candidates.forEach { queryName ->
            val viaSingleSearch = loadFromSingleSearch(queryName, seriesYear)
            if (viaSingleSearch.isNotEmpty()) return viaSingleSearch
        }

        return emptyMap()
    }

    private fun loadFromExternalIdLookup(imdbId: String, tvdbId: String): Map<String, String> {
        val lookupUrls = buildList {
            if (imdbId.isNotBlank()) {
                // The IMDb lookup is queued before TheTVDB, and the first show id that yields
                // episodes wins.
                add("https://api.tvmaze.com/lookup/shows?imdb=${java.net.URLEncoder.encode(imdbId, "UTF-8")}")
            }
            if (tvdbId.isNotBlank()) {
                add("https://api.tvmaze.com/lookup/shows?thetvdb=${java.net.URLEncoder.encode(tvdbId, "UTF-8")}")
            }
        }

        lookupUrls.forEach { url ->
            val result = runCatching {
                // return@runCatching ends only this URL's attempt. A null body, a JSON error or an
                // empty map moves on to the next URL.
                val body = getHttpsText(url) ?: return@runCatching emptyMap()
                val show = JSONObject(body)
                val showId = show.optInt("id", 0)
                if (showId <= 0) emptyMap() else loadEpisodesForShowId(showId)
            }.getOrDefault(emptyMap())

            if (result.isNotEmpty()) return result
        }

        return emptyMap()
    }

    private fun loadFromSearchResults(queryName: String, seriesYear: String): Map<String, String> {
        return runCatching {
            val encoded = java.net.URLEncoder.encode(queryName, "UTF-8")
            val body = getHttpsText("https://api.tvmaze.com/search/shows?q=$encoded")
                ?: return@runCatching emptyMap()
            val results = JSONArray(body)
            val normalizedQuery = normalizedTitleForArtworkMatch(queryName)
            // This is the first four-digit run of the requested year, or null if there is none. A
            // null value turns year scoring off for every entry.
            val wantedYear = Regex("[0-9]{4}").find(seriesYear)?.value

            var bestShow: JSONObject? = null
            var bestScore = Int.MIN_VALUE

            // Rank shows by title match, premiere year and TVmaze's own relevance score.
            for (i in 0 until results.length()) {
                val entry = results.optJSONObject(i) ?: continue
                val show = entry.optJSONObject("show") ?: continue
                val showName = normalizedTitleForArtworkMatch(show.optString("name"))
                if (showName.isBlank()) continue

                val baseScore = when {
                    showName == normalizedQuery -> 100
                    // A substring match in either direction scores lower than an exact match.
                    showName.contains(normalizedQuery) || normalizedQuery.contains(showName) -> 70
                    else -> 0
                }

                val listingYear = Regex("[0-9]{4}").find(show.optString("premiered"))?.value
                val yearScore = when {
                    wantedYear == null || listingYear == null -> 0
                    wantedYear == listingYear -> 30
                    else -> -25
                }

                // The entry's own score is scaled by ten and truncated, so 0.93 becomes 9.
                val apiScore = (entry.optDouble("score", 0.0) * 10.0).toInt()
                val totalScore = baseScore + yearScore + apiScore
                // Because the comparison is strictly greater-than, the earliest entry wins a tie.
                if (totalScore > bestScore) {
                    bestScore = totalScore
                    bestShow = show
                }
            }

            val matchedShow = bestShow ?: return@runCatching emptyMap()
            // An exact title with the wrong year scores at least 75. A partial title with the
            // wrong year scores 45 + apiScore, so it needs an apiScore of 15 or more. A year match
            // with no title match needs an apiScore of 30.
            if (bestScore < 60) return@runCatching emptyMap()
            val showId = matchedShow.optInt("id", 0)
            if (showId <= 0) return@runCatching emptyMap()
            loadEpisodesForShowId(showId)
        }.getOrDefault(emptyMap())
    }

    private fun loadFromSingleSearch(queryName: String, seriesYear: String): Map<String, String> {
        return runCatching {
            val encoded = java.net.URLEncoder.encode(queryName, "UTF-8")
            val body = getHttpsText("https://api.tvmaze.com/singlesearch/shows?q=$encoded&embed=episodes")
                ?: return@runCatching emptyMap()
            val show = JSONObject(body)

            val normalizedQuery = normalizedTitleForArtworkMatch(queryName)
            val normalizedShow = normalizedTitleForArtworkMatch(show.optString("name"))
            // This is the scored search's title test applied as pass or fail: exact or substring
            // either way, and a blank name is rejected.
            if (normalizedShow.isBlank() || !(normalizedShow == normalizedQuery || normalizedShow.contains(normalizedQuery) || normalizedQuery.contains(normalizedShow))) {
                return@runCatching emptyMap()
            }

            val wantedYear = Regex("[0-9]{4}").find(seriesYear)?.value
            val premieredYear = Regex("[0-9]{4}").find(show.optString("premiered"))?.value
            // A year mismatch rejects the show only when both years are known. A missing year on
            // either side passes.
            if (wantedYear != null && premieredYear != null && wantedYear != premieredYear) {
                return@runCatching emptyMap()
            }

            val embedded = show.optJSONObject("_embedded")
            val embeddedEpisodes = embedded?.optJSONArray("episodes")
            // When the response embeds the episode list, it is used directly, which saves a second
            // request. Otherwise episodes are fetched by show id.
            if (embeddedEpisodes != null) {
                return@runCatching episodeArtworkFromJsonArray(embeddedEpisodes)
            }

            val showId = show.optInt("id", 0)
            if (showId <= 0) emptyMap() else loadEpisodesForShowId(showId)
        }.getOrDefault(emptyMap())
    }

    private fun loadEpisodesForShowId(showId: Int): Map<String, String> {
        val body = getHttpsText("https://api.tvmaze.com/shows/$showId/episodes")
            ?: return emptyMap()
        return runCatching {
            episodeArtworkFromJsonArray(JSONArray(body))
        }.getOrDefault(emptyMap())
    }

    private fun episodeArtworkFromJsonArray(episodes: JSONArray): Map<String, String> {
        val mapped = mutableMapOf<String, String>()
        for (i in 0 until episodes.length()) {
            val episode = episodes.optJSONObject(i) ?: continue
            val season = episode.optInt("season", 0)
            val number = episode.optInt("number", 0)
            // optInt defaults to 0, so an episode missing its season or number is skipped.
            if (season <= 0 || number <= 0) continue
            val image = episode.optJSONObject("image")
            val original = image?.optString("original").orEmpty()
            // medium is read only when original is blank, so the full-size image is preferred.
            val medium = if (original.isBlank()) image?.optString("medium").orEmpty() else ""
            val url = original.ifBlank { medium }
            if (url.isNotBlank()) {
                // A later episode with the same key overwrites an earlier one.
                mapped[episodeArtworkKey(season, number)] = url
            }
        }
        return mapped
    }

    private fun readDiskCache(context: Context, cacheKey: String): Map<String, String>? {
        // Any parse exception becomes null through getOrNull, which load treats as a miss.
        return runCatching {
            val raw = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(cacheKey, null) ?: return null
            val root = JSONObject(raw)
            val savedAt = root.optLong("savedAt", 0L)
            // A missing or non-positive timestamp, or an age over thirty days, removes the entry
            // with an asynchronous apply and reports a miss.
            if (savedAt <= 0L || System.currentTimeMillis() - savedAt > CACHE_MAX_AGE_MS) {
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().remove(cacheKey).apply()
                return null
            }
            // An entry without an artwork object yields an empty map, which load also treats as a
            // miss.
            val artwork = root.optJSONObject("artwork") ?: return emptyMap()
            val mapped = mutableMapOf<String, String>()
            val keys = artwork.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                val value = artwork.optString(key)
                if (value.isNotBlank()) {
                    mapped[key] = value
                }
            }
            mapped
        }.getOrNull()
    }

    private fun writeDiskCache(context: Context, cacheKey: String, artwork: Map<String, String>) {
        // Errors while serializing or saving are swallowed. By this point the memory cache already
        // holds the result.
        runCatching {
            val artworkObject = JSONObject().apply {
                artwork.forEach { (key, value) -> put(key, value) }
            }
            // The stored layout is {savedAt: epoch millis, artwork: {key: url}}, which is the form
            // readDiskCache parses.
            val wrapper = JSONObject()
                .put("savedAt", System.currentTimeMillis())
                .put("artwork", artworkObject)

            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(cacheKey, wrapper.toString())
                .apply()
        }
    }

    /**
     * Returns the body of a 2xx GET, or null for any other status or exception, so callers only
     * need a null check.
     */
    private fun getHttpsText(urlString: String): String? {
        var connection: HttpURLConnection? = null
        return try {
            connection = (URL(urlString).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                instanceFollowRedirects = true
                connectTimeout = 5000
                readTimeout = 7000
                setRequestProperty("Accept", "application/json")
                setRequestProperty("User-Agent", "brariRen/1.0")
            }

            // Reading responseCode sends the request. A non-2xx reply returns null without reading
            // any stream.
            if (connection.responseCode !in 200..299) {
                return null
            }

            connection.inputStream.bufferedReader().use { it.readText() }
        } catch (_: Exception) {
            null
        } finally {
            // The finally block disconnects on every path, including the early return and caught
            // exceptions.
            connection?.disconnect()
        }
    }
}

/**
 * Key of one episode in the artwork map, for example "2:5" for season 2, episode 5; the series page
 * looks stills up with the same key.
 */
fun episodeArtworkKey(season: Int, number: Int): String = "$season:$number"

/**
 * Drops what providers add around a title before it is searched: a language or country prefix
 * ("EN - ", "|UK| "), bracketed tags ("[4K]", "(2019)", "(US)") and trailing quality words, so
 * "EN - Example Show (2019) [FHD]" becomes "Example Show".
 */
fun cleanedTitleForArtworkSearch(title: String): String =
    title
        .replace(Regex("^\\s*[|\\[(]?[A-Za-z]{2,3}[|\\])]?\\s*[-:|]\\s+"), "")
        .replace(Regex("^\\s*\\|[^|]*\\|\\s*"), "")
        .replace(Regex("[\\[(][^\\])]*[\\])]"), " ")
        .replace(Regex("(?i)\\b(4k|uhd|fhd|hd|sd|hevc|multi[- ]?sub)\\b"), " ")
        .replace(Regex("\\s+"), " ")
        .trim(' ', '-', ':', '|')

/**
 * Lowercases and keeps letters and digits only, one space between words, with "&" read as "and",
 * so "The Example & Co." and "the example and co" compare equal.
 */
fun normalizedTitleForArtworkMatch(title: String): String =
    title
        .lowercase(Locale.ROOT)
        .replace("&", " and ")
        .replace(Regex("[^a-z0-9]+"), " ")
        .trim()
