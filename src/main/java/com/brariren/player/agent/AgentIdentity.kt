/*
 * Keeps one device ID and secret per installation in a properties file under the no-backup
 * directory, and runs every access under a single lock. getOrCreate first uses the stored file if
 * it is valid. Failing that, an updated installation that was active before gets an
 * Android-ID-derived ID paired with the legacy shared-preferences secret. Otherwise it gets a
 * random ID and secret, and whichever identity is chosen is saved before it is returned. rotate
 * skips the lookup and always saves a new random identity. Both kinds of ID share the
 * IPF-XXXX-XXXX layout: 40 bits encoded as eight Crockford Base32 characters.
 */
package com.brariren.player.agent

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings
import android.util.Base64
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Locale
import java.util.Properties
import kotlin.text.Charsets

/**
 * Creates and stores one random Device ID for every installation.
 *
 * New random IDs use 32^8 possible suffixes. This process also migrates
 * the previous Android-ID-based ID for an existing, previously active
 * installation updating to this build.
 */
object AgentIdentity {
    /**
     * The 32 symbols let each 5-bit group map to one character; I, L, O and U are absent, which
     * matches the character classes in DEVICE_ID_REGEX.
     */
    private const val CROCKFORD_BASE32 = "0123456789ABCDEFGHJKMNPQRSTVWXYZ"
    private const val IDENTITY_FILE_NAME =
        "brariren_agent_installation_identity.properties"
    private const val KEY_DEVICE_ID = "device_id"
    private const val KEY_DEVICE_SECRET = "device_secret"
    private const val LEGACY_PREFS_NAME = "brariren_agent_device_identity"
    private const val LEGACY_KEY_DEVICE_SECRET = "device_secret"
    /**
     * Stored IDs are uppercased before this check, so a lowercase entry in the file still passes.
     */
    private val DEVICE_ID_REGEX = Regex(
        "^IPF-[0-9ABCDEFGHJKMNPQRSTVWXYZ]{4}-" +
            "[0-9ABCDEFGHJKMNPQRSTVWXYZ]{4}$",
    )

    /**
     * Covers the read-then-write in getOrCreate and the write in rotate, so two threads in the
     * process cannot create and save different identities.
     */
    private val lock = Any()

    fun getOrCreate(context: Context): AgentInstallationIdentity =
        synchronized(lock) {
            // A valid stored identity takes priority, so migration is attempted only until the
            // first successful save.
            readIdentity(context)?.let { return@synchronized it }

            migratePreviouslyActiveInstallation(context)?.let { migrated ->
                saveIdentity(context, migrated)
                return@synchronized migrated
            }

            // Reached on a fresh install, or when the file is missing or invalid and no usable
            // legacy data exists.
            val created = createFreshIdentity()
            saveIdentity(context, created)
            created
        }

    /** Discards this installation's identity and creates a fresh random one. */
    fun rotate(context: Context): AgentInstallationIdentity =
        synchronized(lock) {
            val fresh = createFreshIdentity()
            saveIdentity(context, fresh)
            fresh
        }

    /**
     * Returns the same value as getDeviceId; the first call on an installation may create and
     * persist the identity.
     */
    fun getAgentId(context: Context): String = getOrCreate(context).deviceId

    fun getDeviceId(context: Context): String = getOrCreate(context).deviceId

    fun getDeviceSecret(context: Context): String =
        getOrCreate(context).deviceSecret

    private fun createFreshIdentity(): AgentInstallationIdentity {
        val deviceId = createRandomDeviceId()
        val secret = createRandomSecret()
        return AgentInstallationIdentity(deviceId, secret)
    }

    /**
     * Five random bytes give 40 bits, exactly eight 5-bit symbols.
     */
    private fun createRandomDeviceId(): String {
        val bytes = ByteArray(5)
        SecureRandom().nextBytes(bytes)
        val suffix = encodeFiveBytes(bytes)
        return "IPF-${suffix.substring(0, 4)}-${suffix.substring(4, 8)}"
    }

    /**
     * 32 bytes encode to 43 characters without padding, which satisfies the 32-character minimum
     * enforced in readIdentity.
     */
    private fun createRandomSecret(): String {
        val bytes = ByteArray(32)
        SecureRandom().nextBytes(bytes)
        return Base64.encodeToString(
            bytes,
            Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP,
        )
    }

    /**
     * Carries forward the Android-ID-derived Device ID and the legacy secret
     * only for an updated installation that was previously active; a fresh
     * install gets a new random identity instead.
     */
    private fun migratePreviouslyActiveInstallation(
        context: Context,
    ): AgentInstallationIdentity? {
        if (!context.isExistingUpdatedInstallation()) return null
        if (!AgentStateStore.wasPreviouslyActive(context)) return null

        val legacySecret = context.getSharedPreferences(
            LEGACY_PREFS_NAME,
            Context.MODE_PRIVATE,
        ).getString(LEGACY_KEY_DEVICE_SECRET, null)?.trim().orEmpty()
        // A missing or short legacy secret falls through to a fresh identity; the legacy ID is
        // never migrated on its own.
        if (legacySecret.length < 32) return null

        return AgentInstallationIdentity(
            deviceId = context.createLegacyDeviceId(),
            deviceSecret = legacySecret,
        )
    }

    private fun Context.isExistingUpdatedInstallation(): Boolean =
        runCatching {
            val packageInfo = packageManager.getPackageInfo(packageName, 0)
            val firstInstalled = packageInfo.firstInstallTime
            val lastUpdated = packageInfo.lastUpdateTime
            // Requires an update more than 5 seconds after first install, since a fresh install
            // has equal or near-equal timestamps; any package lookup failure counts as not
            // updated.
            firstInstalled > 0L && lastUpdated - firstInstalled > 5_000L
        }.getOrDefault(false)

    @SuppressLint("HardwareIds")
    private fun Context.createLegacyDeviceId(): String {
        // A missing or blank Android ID becomes a fixed placeholder, so the hash seed always has a
        // non-blank device part.
        val androidId = Settings.Secure
            .getString(contentResolver, Settings.Secure.ANDROID_ID)
            ?.trim()
            .orEmpty()
            .ifBlank { "unknown-device" }
        // The ID is a pure function of package name and Android ID, so repeated calls on the same
        // device yield the same ID.
        val seed = "$packageName:$androidId"
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(seed.toByteArray(Charsets.UTF_8))
        val suffix = encodeFiveBytes(digest.copyOfRange(0, 5))
        return "IPF-${suffix.substring(0, 4)}-${suffix.substring(4, 8)}"
    }

    /**
     * Packs five bytes big-endian into 40 bits of a Long, then takes 5 bits at a time from the low
     * end, filling the output from the right. Bytes 00 00 00 00 01 give value 1, so positions 0–6
     * get '0' and position 7 gets '1', producing "00000001" and the ID "IPF-0000-0001"; five 0xFF
     * bytes give all 'Z'.
     */
    private fun encodeFiveBytes(bytes: ByteArray): String {
        require(bytes.size >= 5)
        var value = 0L
        for (index in 0 until 5) {
            // Masking with 0xFF stops negative bytes from sign-extending into the higher bits.
            value = (value shl 8) or (bytes[index].toLong() and 0xFFL)
        }

        val output = CharArray(8)
        for (position in 7 downTo 0) {
            val index = (value and 0x1FL).toInt()
            output[position] = CROCKFORD_BASE32[index]
            value = value shr 5
        }
        return String(output)
    }

    private fun identityFile(context: Context): File =
        File(context.noBackupFilesDir, IDENTITY_FILE_NAME)

    private fun readIdentity(context: Context): AgentInstallationIdentity? {
        val file = identityFile(context)
        if (!file.isFile) return null
        // Any read or parse failure yields null, so a corrupt file is treated as absent and then
        // overwritten.
        return runCatching {
            val properties = Properties()
            FileInputStream(file).use { properties.load(it) }

            val deviceId = properties.getProperty(KEY_DEVICE_ID)
                ?.trim()
                .orEmpty()
                .uppercase(Locale.ROOT)
            val deviceSecret = properties
                .getProperty(KEY_DEVICE_SECRET)
                ?.trim()
                .orEmpty()

            if (
                DEVICE_ID_REGEX.matches(deviceId) &&
                deviceSecret.length >= 32
            ) {
                AgentInstallationIdentity(deviceId, deviceSecret)
            } else {
                null
            }
        }.getOrNull()
    }

    private fun saveIdentity(
        context: Context,
        identity: AgentInstallationIdentity,
    ) {
        // Files in noBackupFilesDir are excluded from Android auto backup, so the identity is not
        // restored onto another device.
        val directory = context.noBackupFilesDir
        directory.mkdirs()
        val destination = identityFile(context)
        val temporary = File(
            directory,
            "$IDENTITY_FILE_NAME.tmp",
        )

        val properties = Properties().apply {
            setProperty(KEY_DEVICE_ID, identity.deviceId)
            setProperty(KEY_DEVICE_SECRET, identity.deviceSecret)
        }

        // The full content is written and synced to a temporary file before the destination is
        // touched.
        FileOutputStream(temporary).use { output ->
            properties.store(output, null)
            output.fd.sync()
        }

        // The old file is removed before renaming; if it cannot be deleted, the exception aborts
        // the save and leaves the previous file in place.
        if (destination.exists() && !destination.delete()) {
            throw IllegalStateException("Unable to update Device ID storage.")
        }
        // If the rename fails, the content is copied over instead and the temporary file removed.
        if (!temporary.renameTo(destination)) {
            temporary.copyTo(destination, overwrite = true)
            temporary.delete()
        }
    }
}
