/*
 * Downloads an account's XMLTV guide, caches it on disk and stores the programmes of selected
 * streams in EpgPersistentStore. refresh is the entry point. It filters the targets, then holds a
 * shared mutex while it either reuses a cache file younger than six hours or downloads a new one.
 * It then streams the XML through a pull parser, keeping programmes whose channel id matches a
 * target and whose times overlap a window from pastDays ago to two days ahead. Each stream's
 * programmes are deduplicated and sorted, and they replace that stream's stored rows before the
 * store is pruned.
 */
package com.brariren.player

import android.content.Context
import android.util.Xml
import java.io.File
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.xmlpull.v1.XmlPullParser

object XtreamProviderXmlTvApi {
    private const val CONNECT_TIMEOUT_MS = 10_000
    private const val READ_TIMEOUT_MS = 60_000
    /**
     * Six hours: a cache file modified more recently than this is reused unless forceDownload is
     * set.
     */
    private const val CACHE_MAX_AGE_MS = 6L * 60L * 60L * 1000L
    /**
     * Two days ahead of the parse time; this is the upper bound of the programme window.
     */
    private const val FUTURE_WINDOW_MS = 2L * 24L * 60L * 60L * 1000L
    private const val CACHE_PREFIX = ""

    /**
     * Held for the whole download, parse and save, so overlapping refresh calls run one after
     * another instead of writing the same cache file at once.
     */
    private val refreshMutex = Mutex()

    /**
     * Yields the number of programmes saved, or success(0) when the inputs are unusable. Any
     * exception from download, parse or store comes back as a failed Result because of the
     * runCatching inside the lock.
     */
    suspend fun refresh(
        context: Context,
        serverUrl: String,
        username: String,
        password: String,
        targets: List<ProviderXmlTvTarget>,
        forceDownload: Boolean = false,
        onProgress: (suspend (String) -> Unit)? = null,
    ): Result<Int> {
        // distinctBy keeps the first target for each stream id, so a later duplicate mapped to
        // another channel is ignored.
        val cleanTargets = targets
            .filter { it.streamId > 0 && it.epgChannelId.isNotBlank() }
            .distinctBy { it.streamId }

        // Returns before the dispatcher switch, so unusable input causes no file or network work.
        if (serverUrl.isBlank() || username.isBlank() || password.isBlank() || cleanTargets.isEmpty()) {
            return Result.success(0)
        }

        return withContext(Dispatchers.IO) {
            refreshMutex.withLock {
                runCatching {
                    val cacheFile = cacheFile(context, serverUrl, username)
                    // Freshness comes from the file's modification time, and a zero-length file
                    // always counts as stale.
                    val hasFreshCache = cacheFile.exists() &&
                        cacheFile.length() > 0L &&
                        System.currentTimeMillis() - cacheFile.lastModified() < CACHE_MAX_AGE_MS

                    if (forceDownload || !hasFreshCache) {
                        onProgress?.invoke("Provider EPG: downloading XMLTV")
                        downloadProviderXmlTv(
                            serverUrl = serverUrl,
                            username = username,
                            password = password,
                            destination = cacheFile,
                        )
                    }

                    onProgress?.invoke("Provider EPG: parsing XMLTV")
                    val now = System.currentTimeMillis()
                    val pastDays = EpgSettingsStore.get(context).pastDays
                    // Example: pastDays 2 puts windowStart 48 hours before now. With pastDays 0,
                    // programmes that have already ended are dropped.
                    val windowStart = now - TimeUnit.DAYS.toMillis(1L) * pastDays.toLong()
                    val programsByStream = parseExactPrograms(
                        cacheFile = cacheFile,
                        targets = cleanTargets,
                        windowStart = windowStart,
                        windowEnd = System.currentTimeMillis() + FUTURE_WINDOW_MS,
                    )

                    var saved = 0
                    cleanTargets.forEach { target ->
                        val programs = programsByStream[target.streamId]
                            .orEmpty()
                            .distinctBy { listOf(it.startMillis, it.endMillis, it.title) }
                            .sortedBy { it.startMillis }

                        // Stored rows are cleared only when new ones exist, so a stream missing
                        // from this guide keeps its earlier data.
                        if (programs.isNotEmpty()) {
                            val key = EpgPersistentStore.providerKey(
                                serverUrl,
                                username,
                                target.streamId,
                            )
                            EpgPersistentStore.clearPrograms(key)
                            EpgPersistentStore.savePrograms(key, programs, "provider_xmltv")
                            saved += programs.size
                        }
                    }

                    EpgPersistentStore.prune()
                    onProgress?.invoke("Provider EPG ready • $saved programs")
                    saved
                }
            }
        }
    }

    /**
     * Deletes each cacheDir entry whose name starts with CACHE_PREFIX. A failure on one file is
     * swallowed and the rest are still tried.
     */
    suspend fun clearDownloadedCache(context: Context) = withContext(Dispatchers.IO) {
        context.cacheDir.listFiles().orEmpty()
            .filter { it.name.startsWith(CACHE_PREFIX) }
            .forEach { file ->
                runCatching { file.delete() }
            }
    }

    private fun downloadProviderXmlTv(
        serverUrl: String,
        username: String,
        password: String,
        destination: File,
    ) {
        // When every base fails, the error from the last attempt is the one thrown.
        var lastError: Throwable? = null

        candidateBaseUrls(serverUrl).forEach { base ->
            var connection: HttpURLConnection? = null
            try {
                val endpoint = base.trimEnd(*charArrayOf()) + "" +
                    "${encode(username)}&password=${encode(password)}"
                connection = (URL(endpoint).openConnection() as HttpURLConnection).apply {
                    requestMethod = "GET"
                    instanceFollowRedirects = true
                    connectTimeout = CONNECT_TIMEOUT_MS
                    readTimeout = READ_TIMEOUT_MS
                    setRequestProperty("User-Agent", "brariRen/1.0")
                }

                // Reading responseCode sends the request. HttpURLConnection does not follow
                // redirects that switch between http and https, so such a redirect surfaces here
                // as a non-2xx code.
                val code = connection.responseCode
                if (code !in 200..299) {
                    throw IllegalStateException("Provider XMLTV returned HTTP $code.")
                }

                destination.parentFile?.mkdirs()
                // The body goes to a temp file first, so a failed or empty download never replaces
                // an existing cache.
                val tempFile = File(destination.parentFile, "${destination.name}.tmp")
                connection.inputStream.use { input ->
                    tempFile.outputStream().use { output ->
                        input.copyTo(output, bufferSize = 64 * 1024)
                    }
                }

                // An empty body is treated as a failure, so the next base URL is tried.
                if (tempFile.length() <= 0L) {
                    throw IllegalStateException("Provider XMLTV response was empty.")
                }

                if (destination.exists()) {
                    destination.delete()
                }
                // renameTo can return false, for example across file systems. In that case the
                // temp file is copied over the destination and then removed.
                if (!tempFile.renameTo(destination)) {
                    tempFile.copyTo(destination, overwrite = true)
                    tempFile.delete()
                }
                // The first successful base ends the method, and later candidates are not
                // contacted.
                return
            } catch (t: Throwable) {
                lastError = t
            } finally {
                // Runs on the success path too, so the connection is released after the early
                // return.
                connection?.disconnect()
            }
        }

        throw lastError ?: IllegalStateException("Unable to download provider XMLTV.")
    }

    private fun parseExactPrograms(
        cacheFile: File,
        targets: List<ProviderXmlTvTarget>,
        windowStart: Long,
        windowEnd: Long,
    ): Map<Int, List<LiveGuideProgram>> {
        // Ids on both sides are trimmed and lowercased, so "News.One " matches "news.one". Several
        // targets may share one channel, and each of them receives the programme.
        val targetsByChannel = targets.groupBy { normalizeId(it.epgChannelId) }
        val out = mutableMapOf<Int, MutableList<LiveGuideProgram>>()

        // Detecting gzip here lets the cache hold either compressed or plain XML, whichever the
        // server sent.
        cacheFile.openPossiblyGzipped().use { input ->
            val parser = Xml.newPullParser().apply {
                // A null encoding lets the parser take the encoding from the XML declaration.
                setInput(input, null)
            }

            var event = parser.eventType
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG && parser.name.equals("programme", ignoreCase = true)) {
                    val channelId = normalizeId(parser.getAttributeValue(null, "channel").orEmpty())
                    val matchingTargets = targetsByChannel[channelId]
                    if (matchingTargets.isNullOrEmpty()) {
                        // A programme for an unrequested channel is skipped whole, so its inner
                        // title and desc tags are never read.
                        skipCurrentElement(parser)
                    } else {
                        val start = parseXmlTvTime(parser.getAttributeValue(null, "start").orEmpty())
                        val end = parseXmlTvTime(parser.getAttributeValue(null, "stop").orEmpty())
                        var title = ""
                        var description = ""
                        // The depth is recorded so the loop stops at this programme's own end tag
                        // and not at a nested one.
                        val depth = parser.depth

                        while (true) {
                            val next = parser.next()
                            if (next == XmlPullParser.END_DOCUMENT) break
                            if (next == XmlPullParser.END_TAG && parser.depth == depth && parser.name.equals("programme", ignoreCase = true)) {
                                break
                            }
                            if (next == XmlPullParser.START_TAG) {
                                when {
                                    // nextText leaves the parser on the title's end tag. If there
                                    // are several title elements, the last one wins.
                                    parser.name.equals("title", ignoreCase = true) -> title = parser.nextText().trim()
                                    parser.name.equals("desc", ignoreCase = true) -> description = parser.nextText().trim()
                                }
                            }
                        }

                        // Keeps programmes that overlap the window. Example: with windowStart
                        // 10:00, a 09:30–10:30 programme is kept but 09:00–10:00 is dropped. An
                        // unparseable time gives 0, so that programme is dropped.
                        if (start > 0L && end > start && end > windowStart && start < windowEnd) {
                            val program = LiveGuideProgram(
                                title.ifBlank { "No information" },
                                description,
                                start,
                                end,
                            )
                            // The same program instance is added to every matching stream's list.
                            matchingTargets.forEach { target ->
                                out.getOrPut(target.streamId) { mutableListOf() }.add(program)
                            }
                        }
                    }
                }
                // Both branches leave the parser on the programme's end tag, so this step moves
                // past it.
                event = parser.next()
            }
        }

        return out
    }

    /**
     * Expects the parser on a START_TAG and advances until the END_TAG at the same depth, which is
     * that element's matching close.
     */
    private fun skipCurrentElement(parser: XmlPullParser) {
        val depth = parser.depth
        var event = parser.next()
        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.END_TAG && parser.depth == depth) return
            event = parser.next()
        }
    }

    /**
     * Tries each pattern in order and returns the first positive epoch-millisecond result. It
     * returns 0 for blank or unparseable input, and callers treat 0 as invalid.
     */
    private fun parseXmlTvTime(value: String): Long {
        val raw = value.trim()
        if (raw.isBlank()) return 0L

        val patterns = listOf(
            "",
            "",
            "",
            "",
            "",
            "",
        )

        patterns.forEach { pattern ->
            val parsed = runCatching {
                // A parse exception is caught and the next pattern is tried. Lenient mode accepts
                // out-of-range fields by rolling them over.
                SimpleDateFormat(pattern, Locale.US).apply { isLenient = true }.parse(raw)?.time
            }.getOrNull()
            if (parsed != null && parsed > 0L) return parsed
        }

        return 0L
    }

    /**
     * mark and reset let the two peeked bytes be read again by whichever stream is returned. On a
     * file shorter than two bytes, read gives -1 and the plain stream is returned.
     */
    private fun File.openPossiblyGzipped(): InputStream {
        val input = inputStream().buffered()
        // Peek at the first two bytes to detect the gzip magic number.
        input.mark(2)
        val firstByte = input.read()
        val secondByte = input.read()
        input.reset()

        return if (firstByte == 0x1f && secondByte == 0x8b) GZIPInputStream(input) else input
    }

    /**
     * The name comes from a SHA-256 hash of server and username, so each account gets its own file
     * without the username showing in the name. The password is not part of the key.
     */
    private fun cacheFile(context: Context, serverUrl: String, username: String): File {
        val accountKey = sha256(serverUrl.trim().trimEnd(*charArrayOf()) + "" + username.trim())
        return File(context.cacheDir, "$CACHE_PREFIX$accountKey.xml")
    }

    private fun candidateBaseUrls(serverUrl: String): List<String> {
        val clean = serverUrl.trim().trimEnd(*charArrayOf())
        val baseWithoutApi = if (clean.contains("/player_api.php", ignoreCase = true)) {
            clean.substringBefore("/player_api.php")
        } else {
            clean
        }
        val withScheme = if (baseWithoutApi.startsWith("http://", true) || baseWithoutApi.startsWith("https://", true)) {
            baseWithoutApi
        } else {
            "http://$baseWithoutApi"
        }
        val alternate = when {
            withScheme.startsWith("http://", true) -> "https://" + withScheme.substringAfter("://")
            else -> withScheme
        }
        return listOf(withScheme, alternate).distinct()
    }

    private fun normalizeId(value: String): String = value.trim().lowercase(Locale.US)

    /**
     * Form-encodes the credentials so characters such as & or spaces cannot break the query
     * string.
     */
    private fun encode(value: String): String = URLEncoder.encode(value, Charsets.UTF_8.name())

    /**
     * Hashes the UTF-8 bytes, formats each digest byte and joins them with no separator.
     */
    private fun sha256(value: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
        return digest.joinToString(separator = "") { "".format(it) }
    }
}
