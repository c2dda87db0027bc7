/*
 * Stores a movie catalog of categories and movies as gzip-compressed JSON in app-private storage,
 * one file per playlist and session, and reads it back. save serializes both lists into a
 * versioned object and writes through AtomicFile. load reverses this and returns null on any error
 * or rejected content. Stream URLs are never stored; load rebuilds them from the session.
 */
package com.brariren.player

import android.content.Context
import android.util.AtomicFile
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import org.json.JSONArray
import org.json.JSONObject

object MovieCatalogSnapshotStore {
    /**
     * Written into every snapshot, and load rejects files with any other value, so changing the
     * JSON layout without changing it would let old files be misread.
     */
    private const val VERSION = 1

    fun save(
        context: Context,
        session: XtreamSession,
        playlistId: String,
        categories: List<XtreamCategory>,
        movies: List<XtreamMovie>
    ) {
        // An empty input writes nothing, so an earlier snapshot survives instead of being replaced
        // by one load would reject.
        if (categories.isEmpty() || movies.isEmpty()) return
        val json = JSONObject().apply {
            put("version", VERSION)
            put("categories", JSONArray().apply {
                categories.forEach { category ->
                    put(JSONObject().apply {
                        put("id", category.id)
                        put("name", category.name)
                        put("all", category.isAll)
                        put("adult", category.isAdult)
                    })
                }
            })
            put("movies", JSONArray().apply {
                movies.forEach { movie ->
                    put(JSONObject().apply {
                        put("id", movie.streamId)
                        put("name", movie.name)
                        put("category", movie.categoryId)
                        put("poster", movie.posterUrl)
                        put("rating", movie.rating)
                        put("year", movie.year)
                        put("extension", movie.extension)
                        put("adult", movie.isAdult)
                    })
                }
            })
        }
        val atomicFile = file(context, session, playlistId)
        // startWrite opens a temporary file, finishWrite replaces the old file with it and
        // failWrite discards it, so a reader never sees a partial snapshot.
        val output = atomicFile.startWrite()
        try {
            val buffer = ByteArrayOutputStream()
            // The gzip trailer is written only when use closes the stream, so compressing into
            // memory first ensures the file gets a complete stream.
            GZIPOutputStream(buffer).use { it.write(json.toString().toByteArray(Charsets.UTF_8)) }
            output.write(buffer.toByteArray())
            atomicFile.finishWrite(output)
        } catch (error: Exception) {
            atomicFile.failWrite(output)
            throw error
        }
    }

    fun load(context: Context, session: XtreamSession, playlistId: String): Snapshot? =
        runCatching {
            val text = file(context, session, playlistId).openRead().use { stream ->
                GZIPInputStream(stream).bufferedReader().use { it.readText() }
            }
            val json = JSONObject(text)
            // runCatching is inline, so these returns exit load itself with null rather than
            // producing a Snapshot.
            if (json.optInt("version") != VERSION) return null
            val categoriesJson = json.getJSONArray("categories")
            val moviesJson = json.getJSONArray("movies")
            if (categoriesJson.length() == 0 || moviesJson.length() == 0) return null
            val categories = (0 until categoriesJson.length()).map { index ->
                val item = categoriesJson.getJSONObject(index)
                XtreamCategory(
                    item.getString("id"),
                    item.getString("name"),
                    XtreamContentType.MOVIE,
                    item.optBoolean("all"),
                    item.optBoolean("adult")
                )
            }
            val movies = (0 until moviesJson.length()).map { index ->
                val item = moviesJson.getJSONObject(index)
                // id, name, category and extension are required and throw when absent, while
                // poster, rating and year fall back to empty strings.
                val streamId = item.getInt("id")
                val extension = item.getString("extension")
                XtreamMovie(
                    streamId,
                    item.getString("name"),
                    item.getString("category"),
                    item.optString("poster"),
                    item.optString("rating"),
                    item.optString("year"),
                    extension,
                    "${session.serverUrl}/movie/${encodePath(session.username)}/" +
                        "${encodePath(session.password)}/$streamId.$extension",
                    item.optBoolean("adult")
                )
            }
            Snapshot(categories = categories, movies = movies)
        }.getOrNull()

    // The cache file name is derived from a hash of the playlist and account credentials.
    private fun file(context: Context, session: XtreamSession, playlistId: String): AtomicFile {
        // The NUL separator keeps field boundaries distinct, so ("ab","c") and ("a","bc") hash
        // differently.
        val key = listOf(playlistId, session.serverUrl, session.username, session.password)
            .joinToString("\u0000")
        val hash = MessageDigest.getInstance("SHA-256")
            .digest(key.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
        return AtomicFile(File(context.filesDir, "movie_catalog_$hash.json.gz"))
    }

    /**
     * URLEncoder turns a space into "+", which this rewrites to %20 for a path segment; username
     * "a b" becomes a%20b in the rebuilt URL.
     */
    private fun encodePath(value: String): String =
        URLEncoder.encode(value, "UTF-8").replace("+", "%20")

    /**
     * Returned by load only when both lists are non-empty.
     */
    data class Snapshot(
        val categories: List<XtreamCategory>,
        val movies: List<XtreamMovie>
    )
}
