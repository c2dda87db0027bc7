/*
 * Keeps live TV guide programs in a local SQLite table, with each row tied to a cache key built
 * from a hashed provider identity or an XMLTV target. initialize must run first; until then,
 * writes silently do nothing, reads return an empty list and programCount returns 0. savePrograms
 * upserts rows and prunes old ones in one transaction, and readPrograms returns the rows
 * overlapping a time window, ordered by start. EpgSettingsStore decides whether descriptions are
 * kept and how many past days survive pruning. All database work runs on Dispatchers.IO.
 */
package com.brariren.player

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteOpenHelper
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object EpgPersistentStore {
    private const val DATABASE_NAME = "brariren_epg_v1.db"
    private const val DATABASE_VERSION = 1
    private const val TABLE_PROGRAMS = "epg_programs"
    /**
     * 86,400,000 milliseconds in one day, used to turn pastDays into a prune cutoff.
     */
    private const val DAY_MS = 24L * 60L * 60L * 1000L

    @Volatile private var appContext: Context? = null
    @Volatile private var helper: EpgDatabaseHelper? = null

    /**
     * The unlocked check is a fast path, and the check under the lock ensures only one helper is
     * ever created. Calls after the first are ignored, even with a different context. Only the
     * application context is kept.
     */
    fun initialize(context: Context) {
        if (appContext != null) return
        synchronized(this) {
            if (appContext == null) {
                appContext = context.applicationContext
                helper = EpgDatabaseHelper(context.applicationContext)
            }
        }
    }

    /**
     * Returns default EpgSettings before initialize has run.
     */
    fun settings(): EpgSettings = appContext?.let { EpgSettingsStore.get(it) } ?: EpgSettings()

    fun providerKey(serverUrl: String, username: String, streamId: Int): String {
        val normalizedServer = serverUrl.trim().trimEnd('/')
        val normalizedUser = username.trim()
        val hashedIdentity = sha256("$normalizedServer\u001f$normalizedUser")
        return "provider|$hashedIdentity|$streamId"
    }

    /**
     * The "xmltv|" prefix is what clearXmlTvPrograms matches on.
     */
    fun xmlTvKey(targetKey: String): String = "xmltv|${sha256(targetKey)}"

    suspend fun savePrograms(
        cacheKey: String,
        programs: List<LiveGuideProgram>,
        source: String
    ) = withContext(Dispatchers.IO) {
        // A blank key or an empty list returns before any pruning happens.
        if (cacheKey.isBlank() || programs.isEmpty()) return@withContext
        val context = appContext ?: return@withContext
        val database = helper?.writableDatabase ?: return@withContext
        val settings = EpgSettingsStore.get(context)
        database.beginTransaction()
        try {
            // Drops programs with a start of zero or less, or an end not after the start.
            programs.asSequence()
                .filter { it.startMillis > 0L && it.endMillis > it.startMillis }
                .forEach { program ->
                    val values = ContentValues().apply {
                        put("cache_key", cacheKey)
                        put("start_ms", program.startMillis)
                        put("end_ms", program.endMillis)
                        // A blank title is stored as a placeholder because the column is NOT NULL.
                        put("title", program.title.ifBlank { "No information" })
                        // When storing descriptions is turned off, an empty string is written,
                        // since the column does not accept null.
                        put(
                            "description",
                            if (settings.storeProgramDescription) program.description else ""
                        )
                        put("source", source)
                    }
                    // The primary key is (cache_key, start_ms, end_ms), so saving the same slot
                    // again overwrites its title and description rather than adding a duplicate
                    // row.
                    database.insertWithOnConflict(
                        TABLE_PROGRAMS,
                        null,
                        values,
                        SQLiteDatabase.CONFLICT_REPLACE
                    )
                }
            // Runs inside the same transaction, so rows just inserted that already ended before
            // the cutoff are removed too.
            pruneDatabase(database, settings.pastDays)
            database.setTransactionSuccessful()
        } finally {
            // Without setTransactionSuccessful the transaction rolls back. Exceptions are not
            // caught here and reach the caller.
            database.endTransaction()
        }
    }

    suspend fun clearPrograms(cacheKey: String): Unit = withContext(Dispatchers.IO) {
        if (cacheKey.isBlank()) return@withContext
        helper?.writableDatabase?.delete(TABLE_PROGRAMS, "cache_key = ?", arrayOf(cacheKey))
    }

    suspend fun readPrograms(
        cacheKey: String,
        fromMillis: Long,
        toMillis: Long
    ): List<LiveGuideProgram> = withContext(Dispatchers.IO) {
        try {
            if (cacheKey.isBlank()) return@withContext emptyList()
            val database = helper?.readableDatabase ?: return@withContext emptyList()
            val results = mutableListOf<LiveGuideProgram>()
            // Selects programs that overlap the window. For a window of 10:00–12:00, a 9:30–10:30
            // program is returned, but a 9:00–10:00 program is not, because an end equal to
            // fromMillis is excluded.
            database.query(
                TABLE_PROGRAMS,
                arrayOf("title", "description", "start_ms", "end_ms"),
                "cache_key = ? AND end_ms > ? AND start_ms < ?",
                arrayOf(cacheKey, fromMillis.toString(), toMillis.toString()),
                null,
                null,
                "start_ms ASC"
            ).use { cursor ->
                val titleIndex = cursor.getColumnIndexOrThrow("title")
                val descriptionIndex = cursor.getColumnIndexOrThrow("description")
                val startIndex = cursor.getColumnIndexOrThrow("start_ms")
                val endIndex = cursor.getColumnIndexOrThrow("end_ms")
                while (cursor.moveToNext()) {
                    results.add(
                        LiveGuideProgram(
                            title = cursor.getString(titleIndex).orEmpty().ifBlank {
                                "No information"
                            },
                            description = cursor.getString(descriptionIndex).orEmpty(),
                            startMillis = cursor.getLong(startIndex),
                            endMillis = cursor.getLong(endIndex)
                        )
                    )
                }
            }
            results
        } catch (error: SQLiteException) {
            AppDiagnostics.record("EPG database readPrograms", error)
            emptyList()
        }
    }

    suspend fun prune(): Unit = withContext(Dispatchers.IO) {
        try {
            val context = appContext ?: return@withContext
            val database = helper?.writableDatabase ?: return@withContext
            pruneDatabase(database, EpgSettingsStore.get(context).pastDays)
        } catch (error: SQLiteException) {
            AppDiagnostics.record("EPG database prune", error)
        }
    }

    suspend fun stripDescriptions() = withContext(Dispatchers.IO) {
        // Blanks descriptions across every cache key; titles and times stay as they are.
        helper?.writableDatabase?.execSQL("UPDATE $TABLE_PROGRAMS SET description = ''")
    }

    suspend fun clearAll(): Unit = withContext(Dispatchers.IO) {
        helper?.writableDatabase?.delete(TABLE_PROGRAMS, null, null)
    }

    suspend fun clearXmlTvPrograms(): Unit = withContext(Dispatchers.IO) {
        // Removes only rows whose keys came from xmlTvKey; rows with provider keys remain.
        helper?.writableDatabase?.delete(
            TABLE_PROGRAMS,
            "cache_key LIKE ?",
            arrayOf("xmltv|%")
        )
    }

    suspend fun programCount(): Int = withContext(Dispatchers.IO) {
        try {
            val database = helper?.readableDatabase ?: return@withContext 0
            database.rawQuery("SELECT COUNT(*) FROM $TABLE_PROGRAMS", null).use { cursor ->
                if (cursor.moveToFirst()) cursor.getInt(0) else 0
            }
        } catch (error: SQLiteException) {
            AppDiagnostics.record("EPG database programCount", error)
            0
        }
    }

    private fun pruneDatabase(database: SQLiteDatabase, pastDays: Int) {
        // pastDays is clamped to 0..30, so -5 becomes 0 and 45 becomes 30. With 2, the cutoff is
        // now minus 172,800,000 ms. With 0, every program that has already ended is deleted.
        val cutoff = System.currentTimeMillis() -
            pastDays.coerceIn(0, 30) * DAY_MS
        database.delete(TABLE_PROGRAMS, "end_ms < ?", arrayOf(cutoff.toString()))
    }

    private fun sha256(value: String): String {
        val bytes = MessageDigest.getInstance("SHA-256")
            .digest(value.toByteArray(Charsets.UTF_8))
        // Produces 64 lowercase hex characters.
        return bytes.joinToString("") { byte -> "%02x".format(byte) }
    }

    private class EpgDatabaseHelper(context: Context) : SQLiteOpenHelper(
        context,
        DATABASE_NAME,
        null,
        DATABASE_VERSION
    ) {
        override fun onCreate(database: SQLiteDatabase) {
            // Each program is unique per cache key and time slot.
            database.execSQL(
                """
                CREATE TABLE $TABLE_PROGRAMS (
                    cache_key TEXT NOT NULL,
                    start_ms INTEGER NOT NULL,
                    end_ms INTEGER NOT NULL,
                    title TEXT NOT NULL,
                    description TEXT NOT NULL DEFAULT '',
                    source TEXT NOT NULL DEFAULT '',
                    PRIMARY KEY (cache_key, start_ms, end_ms)
                )
                """.trimIndent()
            )
            // Serves readPrograms, which filters by key and sorts by start_ms.
            database.execSQL(
                "CREATE INDEX idx_epg_cache_start ON $TABLE_PROGRAMS(cache_key, start_ms)"
            )
            // Serves the end_ms < cutoff delete in pruneDatabase.
            database.execSQL("CREATE INDEX idx_epg_end ON $TABLE_PROGRAMS(end_ms)")
        }

        /**
         * Any version change discards all stored programs and recreates the empty schema.
         */
        override fun onUpgrade(database: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            database.execSQL("DROP TABLE IF EXISTS $TABLE_PROGRAMS")
            onCreate(database)
        }
    }
}
