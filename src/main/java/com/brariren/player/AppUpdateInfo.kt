/*
 * Describes one release by numeric version code, display name, download link and optional release
 * notes.
 */
package com.brariren.player

data class AppUpdateInfo(
    val versionCode: Long,
    val versionName: String,
    val downloadUrl: String,
    val releaseNotes: String = ""
)
