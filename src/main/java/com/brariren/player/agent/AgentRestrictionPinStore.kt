/*
 * Keeps a four-digit PIN as one UTF-8 file in noBackupFilesDir. Save validates it before writing,
 * get reads it back and checks it again, and clear deletes the file. Every file access is
 * synchronized on this object, so one process never interleaves them.
 */
package com.brariren.player.agent

import android.content.Context
import java.io.File

/**
 * Stores the Agent restriction PIN locally in a file under noBackupFilesDir.
 */
object AgentRestrictionPinStore {
    private const val FILE_NAME = "brariren_agent_restriction_pin_v1"
    private val PIN_PATTERN = Regex("^[0-9]{4}$")

    private fun pinFile(context: Context): File =
        File(context.noBackupFilesDir, FILE_NAME)

    @Synchronized
    fun save(context: Context, pin: String) {
        val cleanPin = pin.trim()
        // Input is trimmed before the check, so " 1234 " is stored as "1234", while "123" or
        // "12a4" throws before any file is touched.
        if (!PIN_PATTERN.matches(cleanPin)) {
            throw IllegalArgumentException("Restriction Code must contain exactly 4 digits.")
        }

        val target = pinFile(context)
        target.parentFile?.mkdirs()
        // Write to a temporary file first, falling back to a direct write if the rename fails.
        val temporary = File(target.parentFile, "${target.name}.tmp")
        temporary.writeText(cleanPin, Charsets.UTF_8)
        if (!temporary.renameTo(target)) {
            target.writeText(cleanPin, Charsets.UTF_8)
            temporary.delete()
        }
    }

    @Synchronized
    fun get(context: Context): String? {
        val target = pinFile(context)
        if (!target.isFile) return null
        // An unreadable file, or content that is not exactly four digits, returns null just like a
        // missing file, so getRequired then throws.
        return runCatching {
            target.readText(Charsets.UTF_8).trim()
        }.getOrNull()?.takeIf { PIN_PATTERN.matches(it) }
    }

    fun getRequired(context: Context): String =
        get(context) ?: throw IllegalStateException(
            "Agent Restriction Code is unavailable. Synchronize this device with the Agent service."
        )

    @Synchronized
    fun clear(context: Context) {
        runCatching { pinFile(context).delete() }
    }
}
