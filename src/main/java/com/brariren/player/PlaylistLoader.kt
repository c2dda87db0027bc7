/*
 * Fetches an M3U playlist on the IO dispatcher and parses it into channels, returning a Result
 * instead of throwing. load picks the order of URL attempts, and loadFromUrl performs each single
 * request.
 */
package com.brariren.player

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object PlaylistLoader {
    suspend fun load(playlistUrl: String): Result<List<M3uChannel>> = withContext(Dispatchers.IO) {
        val originalUrl = playlistUrl.trim()

        // Plain HTTP playlists are tried over HTTPS first, falling back to the original URL.
        if (originalUrl.startsWith("http://", ignoreCase = true)) {
            val httpsUrl = "https://" + originalUrl.substringAfter("://")
            val httpsResult = loadFromUrl(httpsUrl)
            // Any HTTPS failure falls back to the plain URL, including a bad status or an empty
            // playlist, and that HTTPS error is then discarded.
            if (httpsResult.isSuccess) return@withContext httpsResult
            loadFromUrl(originalUrl)
        } else {
            loadFromUrl(originalUrl)
        }
    }

    /**
     * runCatching turns the error() calls and any connection, read or parse exception into
     * Result.failure.
     */
    private fun loadFromUrl(url: String): Result<List<M3uChannel>> = runCatching {
        val connection = URL(url).openConnection() as HttpURLConnection

        try {
            connection.requestMethod = "GET"
            connection.connectTimeout = 15_000
            connection.readTimeout = 20_000
            connection.instanceFollowRedirects = true
            connection.setRequestProperty("User-Agent", "brariRen/1.0")

            val responseCode = connection.responseCode
            // A non-2xx status such as 404 fails before the body is read.
            if (responseCode !in 200..299) {
                error("Playlist request failed. HTTP $responseCode")
            }
            val text = connection.inputStream.bufferedReader().use { it.readText() }
            val channels = M3uParser.parse(text)
            // An empty parse counts as failure, so load still tries the plain URL.
            if (channels.isEmpty()) {
                error("Playlist downloaded, but no channels were found.")
            }
            channels
        } finally {
            connection.disconnect()
        }
    }
}
