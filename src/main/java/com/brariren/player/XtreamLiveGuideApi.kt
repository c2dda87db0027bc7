/*
 * Fetches live-channel metadata and programme guides from an Xtream-style player_api.php endpoint,
 * and keeps the results in process-wide caches. Public calls first check an in-memory map keyed by
 * account and stream. On a miss they go through requestText, which builds the query and tries the
 * http form of the server and then its https form. The JSON replies are turned into programs by
 * parseEpgPrograms and readEpgTimeMillis. The windowed guide path also reads and writes
 * EpgPersistentStore and holds a semaphore permit while it fetches. The preload functions spread
 * their calls over awaited batches.
 */
package com.brariren.player

import android.util.Base64
import java.io.BufferedReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * A single shared instance, so both caches and the semaphore are shared by every caller and every
 * account in the process.
 */
object XtreamLiveGuideApi {
    /**
     * Ten minutes, or 600_000 ms, measured from an entry's savedAt; an entry saved at 0 ms is no
     * longer reused from 600_000 ms on.
     */
    private const val EPG_CACHE_MS = 10 * 60_000L
    private const val METADATA_CACHE_MS = 10 * 60_000L

    /**
     * getLiveMetadata writes here under accountCacheKey, and fetchLiveMetadata writes under
     * whatever key its caller passes.
     */
    private val metadataCache = ConcurrentHashMap<String, CacheEntry<Map<Int, LiveChannelMetadata>>>()
    /**
     * One map holds several kinds of key: the account key plus "|streamId" for the short EPG,
     * "|guide|streamId" for the windowed guide, and any caller key given to fetchShortEpg.
     */
    private val epgCache = ConcurrentHashMap<String, CacheEntry<List<LiveGuideProgram>>>()
    /**
     * Four permits, taken only inside fetchGuideEpg, so at most four guide fetches do network work
     * at once; other callers of getShortEpg and the metadata calls take no permit.
     */
    private val guideRequestSlots = Semaphore(4)

    suspend fun getLiveMetadata(
        serverUrl: String,
        username: String,
        password: String
    ): Result<Map<Int, LiveChannelMetadata>> {
        // The cached map is returned without a network call while it is younger than
        // METADATA_CACHE_MS; an older entry stays in the map until a successful fetch overwrites
        // it.
        val cacheKey = accountCacheKey(serverUrl, username, password)
        metadataCache[cacheKey]?.let { cached ->
            if (System.currentTimeMillis() - cached.savedAt < METADATA_CACHE_MS) {
                return Result.success(cached.value)
            }
        }

        return withContext(Dispatchers.IO) {
            runCatching {
                val payload = requestText(
                    serverUrl = serverUrl,
                    username = username,
                    password = password,
                    action = "get_live_streams"
                )
                val array = JSONArray(payload)
                val metadata = mutableMapOf<Int, LiveChannelMetadata>()

                for (index in 0 until array.length()) {
                    val item = array.optJSONObject(index) ?: continue
                    // The id is accepted as a number or a numeric string under either spelling,
                    // and an entry without one is skipped.
                    val streamId = jsonInt(item, "stream_id")
                        ?: jsonInt(item, "streamId")
                        ?: continue
                    // Channels without a non-blank EPG channel id are left out here, unlike
                    // fetchLiveMetadata, which keeps them with a blank id.
                    val epgChannelId = firstNonBlank(
                        item.optString("epg_channel_id"),
                        item.optString("epgChannelId")
                    )
                        .trim()
                        .takeIf { it.isNotBlank() } ?: continue
                    // A repeated stream id overwrites the earlier entry, so the last one in the
                    // array wins.
                    metadata[streamId] = LiveChannelMetadata(
                        streamId = streamId,
                        epgChannelId = epgChannelId
                    )
                }

                // An empty map becomes a failure, so it is never cached and the next call requests
                // again.
                if (metadata.isEmpty()) {
                    error("Xtream did not return channel guide IDs.")
                }

                metadataCache[cacheKey] = CacheEntry(System.currentTimeMillis(), metadata)
                metadata
            }
        }
    }

    suspend fun getShortEpg(
        serverUrl: String,
        username: String,
        password: String,
        streamId: Int,
        limit: Int = 6,
        forceRefresh: Boolean = false
    ): Result<List<LiveGuideProgram>> {
        // The stream id is appended to the account key, e.g. "...|42", which keeps this entry
        // apart from the "|guide|" entries in the shared map.
        val cacheKey = accountCacheKey(serverUrl, username, password) + "|" + streamId
        // A cached empty list is never served, and forceRefresh skips only this read; the fresh
        // result is still written back.
        if (!forceRefresh) epgCache[cacheKey]?.let { cached ->
            if (cached.value.isNotEmpty() && System.currentTimeMillis() - cached.savedAt < EPG_CACHE_MS) {
                return Result.success(cached.value)
            }
        }

        return withContext(Dispatchers.IO) {
            runCatching {
                // The limit is clamped to 1..60 before it is sent, so 100 becomes 60 and 0 becomes
                // 1.
                val payload = requestText(
                    serverUrl = serverUrl,
                    username = username,
                    password = password,
                    action = "get_short_epg",
                    extraQuery = mapOf(
                        "stream_id" to streamId.toString(),
                        "limit" to limit.coerceIn(1, 60).toString()
                    )
                )

                // Only a non-empty result is stored, so a channel with no listings is requested
                // again on every call.
                parseEpgPrograms(payload).also { programs ->
                    if (programs.isNotEmpty()) {
                        epgCache[cacheKey] = CacheEntry(System.currentTimeMillis(), programs)
                    }
                }
            }
        }
    }

    /**
     * Loads guide programs for a channel from lookbackHours ago up to futureHours ahead,
     * reusing the memory cache or persisted programs unless a refresh is forced.
     */
    suspend fun getGuideEpg(
        serverUrl: String,
        username: String,
        password: String,
        streamId: Int,
        lookbackHours: Int = 2,
        futureHours: Int = 12,
        forceRefresh: Boolean = false
    ): Result<List<LiveGuideProgram>> {
        val cacheKey = accountCacheKey(serverUrl, username, password) + "|guide|" + streamId
        val now = System.currentTimeMillis()
        // A negative lookback becomes 0, and fewer than 2 future hours become 2; with the defaults
        // the window runs from now minus 7_200_000 ms to now plus 43_200_000 ms.
        val lookbackMillis = lookbackHours.coerceAtLeast(0) * 60L * 60L * 1_000L
        val futureMillis = futureHours.coerceAtLeast(2) * 60L * 60L * 1_000L
        val oldestStart = now - lookbackMillis
        val newestEnd = now + futureMillis

        if (!forceRefresh) {
            epgCache[cacheKey]?.let { cached ->
                val cacheAge = now - cached.savedAt
                // A program is current when it starts at or before now and ends after now.
                val currentSlotIsKnown = cached.value.any { program ->
                    program.startMillis <= now && program.endMillis > now
                }
                // Memory is reused when it is younger than ten minutes and either covers now or is
                // under 90 seconds old; e.g. a 2-minute-old list whose programs all ended before
                // now is not reused.
                val canReuseMemory = cached.value.isNotEmpty() &&
                    cacheAge < EPG_CACHE_MS &&
                    (currentSlotIsKnown || cacheAge < 90_000L)
                if (canReuseMemory) return Result.success(cached.value)
            }

            // Stored programs are read only when memory could not be used and no refresh was
            // forced.
            val persistedPrograms = withContext(Dispatchers.IO) {
                loadPersistedPrograms(
                    serverUrl = serverUrl,
                    username = username,
                    streamId = streamId,
                    oldestStartMillis = oldestStart,
                    newestEndMillis = newestEnd
                )
            }
            // Stored programs are used only if at least one ends after now; they are then cached
            // with savedAt set to the time this call started.
            if (persistedPrograms.any { it.endMillis > now }) {
                epgCache[cacheKey] = CacheEntry(now, persistedPrograms)
                return Result.success(persistedPrograms)
            }
        }

        // Reached on forceRefresh, or when neither memory nor storage had usable programs.
        return fetchGuideEpg(serverUrl, username, password, streamId, cacheKey, oldestStart, newestEnd, now)
    }

    suspend fun preloadShortEpg(
        serverUrl: String,
        username: String,
        password: String,
        streamIds: List<Int>,
        maxParallel: Int = 4,
        forceRefresh: Boolean = false
    ) {
        // Non-positive ids are dropped and repeats removed, so [5, 5, 0, 7] becomes [5, 7].
        val uniqueIds = streamIds
            .filter { it > 0 }
            .distinct()

        if (uniqueIds.isEmpty()) {
            return
        }

        // The batch size is clamped to 1..6, so a maxParallel of 10 gives batches of six.
        val workerCount = maxParallel.coerceIn(1, 6)

        coroutineScope {
            // Each batch is awaited in full before the next starts, so one slow stream holds up
            // the following batch.
            uniqueIds.chunked(workerCount).forEach { chunk ->
                chunk.map { streamId ->
                    async {
                        // Results and failures are discarded; the only effect is warming epgCache.
                        runCatching {
                            getShortEpg(
                                serverUrl = serverUrl,
                                username = username,
                                password = password,
                                streamId = streamId,
                                limit = 6,
                                forceRefresh = forceRefresh
                            )
                        }
                    }
                }.awaitAll()
            }
        }
    }

    /**
     * Clears short and guide EPG entries alike, since both live in epgCache; metadataCache and the
     * persisted programs are not touched.
     */
    fun clearEpgCache() {
        epgCache.clear()
    }

    private fun parseEpgPrograms(text: String): List<LiveGuideProgram> {
        // Only the first non-space character decides the shape: a bare array is the list, and an
        // object must hold it under "epg_listings" or "listings", otherwise the list is empty.
        // Malformed JSON throws, and callers turn that into a failed Result.
        val trimmed = text.trimStart()
        val listings = when {
            trimmed.startsWith("[") -> JSONArray(text)
            else -> {
                val root = JSONObject(text)
                root.optJSONArray("epg_listings")
                    ?: root.optJSONArray("listings")
                    ?: JSONArray()
            }
        }

        val result = mutableListOf<LiveGuideProgram>()
        for (index in 0 until listings.length()) {
            val item = listings.optJSONObject(index) ?: continue
            val start = readEpgTimeMillis(
                item = item,
                timestampKeys = listOf("start_timestamp", "startTimestamp"),
                textKeys = listOf("start")
            )
            val end = readEpgTimeMillis(
                item = item,
                timestampKeys = listOf("stop_timestamp", "end_timestamp", "stopTimestamp"),
                textKeys = listOf("end", "stop")
            )

            // Entries without a positive start, or whose end is not after the start, are dropped;
            // e.g. start 5000 with end 4000.
            if (start <= 0L || end <= start) continue

            result += LiveGuideProgram(
                title = decodeMaybeBase64(firstNonBlank(item.optString("title"), "No information")).ifBlank { "No information" },
                description = decodeMaybeBase64(firstNonBlank(item.optString("description"), item.optString("desc"))),
                startMillis = start,
                endMillis = end
            )
        }
        // The output is ordered by start time, and programs with equal starts keep their input
        // order because sortedBy is stable.
        return result.sortedBy { it.startMillis }
    }

    private fun requestText(
        serverUrl: String,
        username: String,
        password: String,
        action: String,
        extraQuery: Map<String, String> = emptyMap()
    ): String {
        // The candidates are tried in order, and the first 2xx body is returned.
        val candidates = candidateBaseUrls(serverUrl)
        var lastError: Throwable? = null

        for (base in candidates) {
            try {
                // Every part of the query is URL-encoded, so a password containing "&" cannot
                // split the query.
                val query = buildList {
                    add("username=${encode(username)}")
                    add("password=${encode(password)}")
                    add("action=${encode(action)}")
                    extraQuery.forEach { (key, value) ->
                        add("${encode(key)}=${encode(value)}")
                    }
                }.joinToString("&")

                // Trailing slashes are removed so the path gets exactly one separator.
                val url = URL("${base.trimEnd('/')}/player_api.php?$query")
                val connection = (url.openConnection() as HttpURLConnection).apply {
                    requestMethod = "GET"
                    // The timeouts apply per candidate, so an unreachable server can cost two
                    // rounds of up to 8 s to connect and 12 s to read before the call fails.
                    connectTimeout = 8_000
                    readTimeout = 12_000
                    setRequestProperty("User-Agent", "brariRen/1.0")
                }

                try {
                    val code = connection.responseCode
                    // A non-2xx status is thrown and then caught below like any other error, which
                    // moves the loop on to the next candidate.
                    if (code !in 200..299) {
                        error("Xtream API returned HTTP $code.")
                    }

                    return connection.inputStream.bufferedReader().use(BufferedReader::readText)
                } finally {
                    // The connection is disconnected whether the body was read or an error was
                    // thrown.
                    connection.disconnect()
                }
            } catch (t: Throwable) {
                // Any throwable, including one from building the URL, is remembered and the next
                // candidate is tried; only the latest error is kept.
                lastError = t
            }
        }

        // candidateBaseUrls returns at least one entry, so after a full failure lastError holds
        // the error from the final candidate.
        throw lastError ?: error("Unable to contact the Xtream server.")
    }

    private fun candidateBaseUrls(serverUrl: String): List<String> {
        // Surrounding spaces, trailing slashes and everything from "/player_api.php" onward are
        // removed, ignoring case; e.g. " host:8080/player_api.php?x=1 " becomes "host:8080".
        val clean = serverUrl
            .trim()
            .trimEnd('/')
            .let { value ->
                if (value.contains("/player_api.php", ignoreCase = true)) {
                    value.substringBefore("/player_api.php")
                } else {
                    value
                }
            }

        val withScheme = when {
            clean.startsWith("http://", ignoreCase = true) ||
                clean.startsWith("https://", ignoreCase = true) -> clean
            else -> "http://$clean"
        }

        // An http base gets an https twin to try second; an https base gets no http fallback,
        // because distinct collapses the pair to one entry.
        val alternate = when {
            withScheme.startsWith("http://", ignoreCase = true) ->
                "https://" + withScheme.substringAfter("://")
            else -> withScheme
        }

        return listOf(withScheme, alternate).distinct()
    }

    private fun readEpgTimeMillis(
        item: JSONObject,
        timestampKeys: List<String>,
        textKeys: List<String>
    ): Long {
        // Timestamp keys are checked in list order, and the first positive value wins over any
        // text key; e.g. 1_700_000_000 is read as seconds and becomes 1_700_000_000_000 ms.
        for (key in timestampKeys) {
            val seconds = jsonLong(item, key)
            if (seconds != null && seconds > 0L) {
                // Values above this are already in milliseconds
                return if (seconds > 10_000_000_000L) seconds else seconds * 1_000L
            }
        }

        for (key in textKeys) {
            val value = item.optString(key).trim()
            if (value.isBlank()) continue

            val patterns = listOf(
                "yyyy-MM-dd HH:mm:ss",
                "yyyy-MM-dd'T'HH:mm:ss"
            )
            // Each pattern is applied in the device's default time zone. parse reads from the
            // start of the string and can ignore trailing text, and a parse error just moves on to
            // the next pattern.
            for (pattern in patterns) {
                runCatching {
                    SimpleDateFormat(pattern, Locale.US).apply {
                        isLenient = true
                    }.parse(value)?.time
                }.getOrNull()?.let { return it }
            }
        }

        // Zero means no usable time, and parseEpgPrograms and fetchShortEpg drop such entries.
        return 0L
    }

    private fun decodeMaybeBase64(value: String): String {
        val trimmed = value.trim()
        // Blank input yields an empty string, which the title path then replaces with "No
        // information".
        if (trimmed.isBlank()) return ""

        val looksBase64 = trimmed.length >= 4 &&
            trimmed.matches(Regex(""))

        if (!looksBase64) return trimmed

        val decoded = runCatching {
            String(Base64.decode(trimmed, Base64.DEFAULT), Charsets.UTF_8).trim()
        }.getOrDefault("")

        if (decoded.isBlank()) return trimmed

        val printable = decoded.count { it.isISOControl().not() || it == '\n' || it == '\r' || it == '\t' }
        val printableRatio = printable.toFloat() / decoded.length.coerceAtLeast(1)

        return if (printableRatio >= 0.9f) decoded else trimmed
    }

    /**
     * A number is truncated, so 12.9 becomes 12; any other value is trimmed and parsed as text,
     * and a missing key or a JSON null gives null.
     */
    private fun jsonInt(item: JSONObject, key: String): Int? {
        val value = item.opt(key) ?: return null
        return when (value) {
            is Number -> value.toInt()
            else -> value.toString().trim().toIntOrNull()
        }
    }

    /**
     * Follows the same rules as jsonInt but as a Long, so millisecond timestamps beyond the Int
     * range still fit.
     */
    private fun jsonLong(item: JSONObject, key: String): Long? {
        val value = item.opt(key) ?: return null
        return when (value) {
            is Number -> value.toLong()
            else -> value.toString().trim().toLongOrNull()
        }
    }

    /**
     * Gives an empty string when every value is blank; org.json optString already returns an empty
     * string for a missing key.
     */
    private fun firstNonBlank(vararg values: String): String =
        values.firstOrNull { it.isNotBlank() }.orEmpty()

    /**
     * Uses form encoding: a space becomes "+", and "&" becomes "%26".
     */
    private fun encode(value: String): String =
        URLEncoder.encode(value, "UTF-8")

    /**
     * The server URL matches regardless of case, the username is only trimmed, and the password
     * enters as its hashCode, so the raw password is not part of the key.
     */
    private fun accountCacheKey(serverUrl: String, username: String, password: String): String =
        serverUrl.trim().lowercase(Locale.ROOT) + "|" + username.trim() + "|" + password.hashCode()

    /**
     * Downloads the live channel list through XtreamLiveGuideApi.requestText, maps each entry to
     * LiveChannelMetadata keyed by stream id, and stores the map in XtreamLiveGuideApi.metadataCache
     * under the caller's key. Any request or JSON error becomes a failed Result, and then nothing is
     * cached.
     */
    fun fetchLiveMetadata(
        serverUrl: String,
        username: String,
        password: String,
        cacheKey: String
    ): Result<Map<Int, LiveChannelMetadata>> = runCatching {
        // Unlike getLiveMetadata, this makes the request on the calling thread and keeps channels
        // whose EPG id is blank, adding the number and logo fields.
        val payload = requestText(serverUrl, username, password, "get_live_streams")
        // A top-level array is the list itself; an object must hold it under "channels" or
        // "available_channels", and with neither the result is an empty map that is still cached.
        val channels = when {
            payload.trimStart().startsWith("[") -> JSONArray(payload)
            else -> {
                val root = JSONObject(payload)
                root.optJSONArray("channels")
                    ?: root.optJSONArray("available_channels")
                    ?: JSONArray()
            }
        }

        val result = buildMap<Int, LiveChannelMetadata> {
            for (index in 0 until channels.length()) {
                val item = channels.optJSONObject(index) ?: continue
                // Entries that are not objects or lack an integer stream_id are skipped; a repeated id
                // keeps the last entry.
                val streamId = jsonInt(item, "stream_id") ?: continue
                put(
                    streamId,
                    LiveChannelMetadata(
                        streamId = streamId,
                        number = jsonInt(item, "num"),
                        logoUrl = firstNonBlank(
                            item.optString("stream_icon"),
                            item.optString("streamIcon"),
                            item.optString("logo")
                        ),
                        epgChannelId = firstNonBlank(
                            item.optString("epg_channel_id"),
                            item.optString("epgChannelId")
                        )
                    )
                )
            }
        }
        // The key is the caller's, so getLiveMetadata only finds this entry when the key matches
        // accountCacheKey.
        metadataCache[cacheKey] = CacheEntry(
            savedAt = System.currentTimeMillis(),
            value = result
        )
        result
    }

    /**
     * Fetches a short programme guide for one stream, keeps only entries with a usable time span, and
     * caches the list sorted by start time in XtreamLiveGuideApi.epgCache under the caller's key.
     * Request or JSON errors come back as a failed Result and leave the cache untouched.
     */
    fun fetchShortEpg(
        serverUrl: String,
        username: String,
        password: String,
        streamId: Int,
        limit: Int,
        cacheKey: String
    ): Result<List<LiveGuideProgram>> = runCatching {
        // A limit of zero or below is sent as 1, so a limit of -3 asks for one entry.
        val payload = requestText(
            serverUrl = serverUrl,
            username = username,
            password = password,
            action = "get_short_epg",
            extraQuery = mapOf(
                "stream_id" to streamId.toString(),
                "limit" to limit.coerceAtLeast(1).toString()
            )
        )
        // Same shape handling as the channel list: a bare array, or an object holding "epg_listings"
        // or "listings", else no programmes.
        val listings = when {
            payload.trimStart().startsWith("[") -> JSONArray(payload)
            else -> {
                val root = JSONObject(payload)
                root.optJSONArray("epg_listings") ?: root.optJSONArray("listings") ?: JSONArray()
            }
        }

        val programs = buildList<LiveGuideProgram> {
            for (index in 0 until listings.length()) {
                val item = listings.optJSONObject(index) ?: continue
                val startMillis = readEpgTimeMillis(
                    item,
                    listOf("start_timestamp", "startTimestamp"),
                    listOf("start")
                )
                val endMillis = readEpgTimeMillis(
                    item,
                    listOf("stop_timestamp", "end_timestamp", "stopTimestamp"),
                    listOf("end", "stop")
                )
                // Drops entries with no start time or a span that is empty or reversed, e.g. start
                // 5000 with end 5000.
                if (startMillis <= 0L || endMillis <= startMillis) continue

                // A missing title becomes "No information" before decoding; the ifBlank below also
                // covers a title that decodes to blank.
                val title = decodeMaybeBase64(
                    firstNonBlank(item.optString("title"), "No information")
                )
                val description = decodeMaybeBase64(
                    firstNonBlank(
                        item.optString("description"),
                        item.optString("desc")
                    )
                )
                add(
                    LiveGuideProgram(
                        title = title.ifBlank { "No information" },
                        description = description,
                        startMillis = startMillis,
                        endMillis = endMillis
                    )
                )
            }
        }.sortedBy { it.startMillis }

        // The list is stored even when empty, unlike in getShortEpg; getShortEpg's cache read
        // skips empty lists anyway.
        epgCache[cacheKey] = CacheEntry(
            savedAt = System.currentTimeMillis(),
            value = programs
        )
        programs
    }

    /**
     * Fetches a stream's EPG from the provider, merges two feeds, persists the result and caches the
     * windowed slice. The full data table is read first; the short EPG is added only when needed. Both
     * feeds are deduplicated, the full merged list is saved to the persistent store, and only programs
     * overlapping the history-to-future window are cached and returned.
     */
    internal suspend fun fetchGuideEpg(
        serverUrl: String,
        username: String,
        password: String,
        streamId: Int,
        cacheKey: String,
        historyStart: Long,
        futureEnd: Long,
        now: Long
    ): Result<List<LiveGuideProgram>> = withContext(Dispatchers.IO) {
        // Holds a permit from the shared request slots so concurrent guide fetches are bounded.
        guideRequestSlots.withPermit {
            // Anything thrown after the two feeds, such as while saving, ends as a failed Result;
            // the table feed and the short feed each fall back to an empty list on their own.
            runCatching {
                // A failed table request becomes an empty list, so the short EPG can still fill the
                // guide.
                val simpleFeed = runCatching {
                    parseEpgPrograms(
                        requestText(serverUrl, username, password, "get_simple_data_table", mapOf("stream_id" to streamId.toString()))
                    )
                }.getOrDefault(emptyList())
                // The window test is an overlap: a program that ends exactly at historyStart or
                // starts exactly at futureEnd is outside.
                val inRange = simpleFeed
                    .filter { it.endMillis > historyStart && it.startMillis < futureEnd }
                    .sortedBy { it.startMillis }
                val hasCurrent = inRange.any { it.startMillis <= now && it.endMillis > now }
                // The short EPG is only fetched when the full table has nothing airing right now
                val shortFeed = if (inRange.isNotEmpty() && hasCurrent) emptyList<LiveGuideProgram>() else getShortEpg(serverUrl, username, password, streamId, 20).getOrDefault(emptyList())
                // Programs with the same start, end and title, ignoring case and surrounding
                // spaces, collapse to one, and the table copy wins because it comes first.
                val merged = (simpleFeed + shortFeed)
                    .distinctBy { program -> listOf(program.startMillis, program.endMillis, program.title.trim().lowercase(Locale.ROOT)) }
                    .sortedBy { it.startMillis }
                val visible = merged.filter { it.endMillis > historyStart && it.startMillis < futureEnd }.sortedBy { it.startMillis }
                // The whole merged list is saved, not just the window.
                if (merged.isNotEmpty()) EpgPersistentStore.savePrograms(EpgPersistentStore.providerKey(serverUrl, username, streamId), merged, "provider_api")
                // An empty window is cached too, but getGuideEpg never reuses an empty entry, so
                // the next call goes on to storage or the network.
                epgCache[cacheKey] = CacheEntry(System.currentTimeMillis(), visible)
                visible
            }
        }
    }

    /**
     * Reads a stream's stored programs for a time window on the IO dispatcher, keyed the way the fetch
     * path saves them.
     */
    internal suspend fun loadPersistedPrograms(serverUrl: String, username: String, streamId: Int, oldestStartMillis: Long, newestEndMillis: Long): List<LiveGuideProgram> = withContext(Dispatchers.IO) { EpgPersistentStore.readPrograms(EpgPersistentStore.providerKey(serverUrl, username, streamId), oldestStartMillis, newestEndMillis) }

    /**
     * Loads the guide for one stream through XtreamLiveGuideApi.getGuideEpg, with one retry whose
     * result is ignored, so the caller gets no signal of success.
     */
    // Retries the guide request once after a short pause if the first attempt fails.
    internal suspend fun preloadEpgWithRetry(
        serverUrl: String,
        username: String,
        password: String,
        streamId: Int,
        forceRefresh: Boolean
    ) {
        // Asks for two hours back and twelve ahead, the same values as getGuideEpg's defaults.
        val firstTry = getGuideEpg(
            serverUrl,
            username,
            password,
            streamId,
            2,
            12,
            forceRefresh,
        )
        if (firstTry.isSuccess) return

        delay(250L)
        getGuideEpg(
            serverUrl,
            username,
            password,
            streamId,
            2,
            12,
            forceRefresh,
        )
    }

    /**
     * Preloads guides for many streams in batches of size parallel, awaiting each batch and pausing
     * 120 ms before the next.
     */
    suspend fun preloadShortEpg(
        uniqueIds: List<Int>,
        parallel: Int,
        serverUrl: String,
        username: String,
        password: String,
        forceRefresh: Boolean
    ) {
        // Unlike the other preloadShortEpg, this one neither filters nor deduplicates ids and does
        // not clamp the batch size, and it loads the windowed guide instead of the short EPG.
        coroutineScope {
            // chunked throws unless parallel is at least 1; an empty id list does nothing.
            for (chunk in uniqueIds.chunked(parallel)) {
                chunk
                    .map { streamId ->
                        async { preloadEpgWithRetry(serverUrl, username, password, streamId, forceRefresh) }
                    }
                    .awaitAll()
                // The pause also follows the last batch, so the call returns 120 ms after the
                // final batch completes.
                delay(120L)
            }
        }
    }

    /**
     * savedAt is wall-clock milliseconds from System.currentTimeMillis, and the age checks compare
     * it against the current time.
     */
    private data class CacheEntry<T>(
        val savedAt: Long,
        val value: T
    )
}
