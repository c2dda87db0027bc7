/*
 * Holds the constant location of the JSON update manifest that update checks read.
 */
package com.brariren.player

object AppUpdateConfig {
    const val UPDATE_MANIFEST_URL = "https://updates.example/downloads/agent/update.json"
}
