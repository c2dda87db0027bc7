/*
 * Saves a series catalog as gzip-compressed JSON in app-private storage and reads it back. Each
 * file is keyed by a SHA-256 hash of the playlist id and session credentials, so load only finds
 * what save wrote for the same identity. Writes go through AtomicFile, so a failed write leaves
 * the previous file in place. Load returns null for a missing, unreadable, outdated or empty
 * snapshot.
 */
package com.brariren.player

import android.content.Context
import android.util.AtomicFile
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import org.json.JSONArray
import org.json.JSONObject

internal object SeriesCatalogSnapshotStore {
    /**
     * Load rejects any file whose stored version differs, so raising this value discards older
     * snapshots.
     */
    private const val VERSION = 1

    data class Snapshot(
        val categories: List<XtreamCategory>,
        val series: List<XtreamSeries>,
    )

    // One snapshot file per playlist and account, named by a hash of the identity.
    private fun file(context: Context, session: XtreamSession, playlistId: String): AtomicFile {
        /**
         * The NUL separator keeps field boundaries apart, so "ab","c" and "a","bc" give different
         * identities.
         */
        val identity = listOf(playlistId, session.serverUrl, session.username, session.password)
            .joinToString("\u0000")
        /**
         * Each digest byte becomes two lowercase hex digits, a 64-character name part without the
         * credentials in it.
         */
        val hash = MessageDigest.getInstance("SHA-256")
            .digest(identity.toByteArray(Charsets.UTF_8))
            .joinToString("") { byte -> "%02x".format(byte) }
        return AtomicFile(File(context.filesDir, "series_catalog_$hash.json.gz"))
    }

    fun save(
        context: Context,
        session: XtreamSession,
        playlistId: String,
        categories: List<XtreamCategory>,
        series: List<XtreamSeries>,
    ) {
        // If either list is empty, nothing is written and any earlier snapshot stays.
        if (categories.isEmpty() || series.isEmpty()) return

        val root = JSONObject()
            .put("version", VERSION)
            .put(
                "categories",
                JSONArray(
                    categories.map { category ->
                        JSONObject()
                            .put("id", category.id)
                            .put("name", category.name)
                            .put("all", category.isAll)
                            .put("adult", category.isAdult)
                    },
                ),
            )
            .put(
                "series",
                JSONArray(
                    series.map { item ->
                        JSONObject()
                            .put("id", item.seriesId)
                            .put("name", item.name)
                            .put("category", item.categoryId)
                            .put("poster", item.posterUrl)
                            .put("rating", item.rating)
                            .put("year", item.year)
                            .put("adult", item.isAdult)
                    },
                ),
            )

        val atomicFile = file(context, session, playlistId)
        val output = atomicFile.startWrite()
        // The whole gzip stream is built in memory and then written in one call. On any exception,
        // failWrite discards the pending output and the error is rethrown.
        try {
            val bytes = ByteArrayOutputStream()
            GZIPOutputStream(bytes).use { gzip ->
                gzip.write(root.toString().toByteArray(Charsets.UTF_8))
            }
            output.write(bytes.toByteArray())
            atomicFile.finishWrite(output)
        } catch (error: Exception) {
            atomicFile.failWrite(output)
            throw error
        }
    }

    fun load(context: Context, session: XtreamSession, playlistId: String): Snapshot? =
        runCatching {
            // A missing file, malformed JSON or a missing required key is caught by runCatching
            // and yields null.
            file(context, session, playlistId).openRead().use { input ->
                val json = JSONObject(
                    GZIPInputStream(input)
                        .bufferedReader(Charsets.UTF_8)
                        .use { it.readText() },
                )
                // A non-local return exits load with null; a missing version reads as 0 and fails
                // here.
                if (json.optInt("version") != VERSION) return null

                val categoryArray = json.getJSONArray("categories")
                val seriesArray = json.getJSONArray("series")
                if (categoryArray.length() == 0 || seriesArray.length() == 0) return null

                // The content type is not stored, so every category is restored as SERIES.
                val categories = (0 until categoryArray.length()).map { index ->
                    categoryArray.getJSONObject(index).let { item ->
                        XtreamCategory(
                            id = item.getString("id"),
                            name = item.getString("name"),
                            contentType = XtreamContentType.SERIES,
                            isAll = item.optBoolean("all"),
                            isAdult = item.optBoolean("adult"),
                        )
                    }
                }
                // The id must be an int, while poster, rating and year fall back to empty strings
                // when absent.
                val series = (0 until seriesArray.length()).map { index ->
                    seriesArray.getJSONObject(index).let { item ->
                        XtreamSeries(
                            seriesId = item.getInt("id"),
                            name = item.getString("name"),
                            categoryId = item.getString("category"),
                            posterUrl = item.optString("poster"),
                            rating = item.optString("rating"),
                            year = item.optString("year"),
                            isAdult = item.optBoolean("adult"),
                        )
                    }
                }
                Snapshot(categories, series)
            }
        }.getOrNull()
}
