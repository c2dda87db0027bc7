/*
 * Replaces all stored preferences with the given map and writes every value under a string key.
 */
package com.brariren.player

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey

private fun MutablePreferences.importAllStringPreferences(values: Map<String, String>) {
    // Every existing key, of any type, is removed first, so keys missing from values do not
    // survive.
    asMap().keys.toList().forEach { key ->
        @Suppress("UNCHECKED_CAST")
        remove(key as Preferences.Key<Any>)
    }
    values.forEach { (key, value) ->
        this[stringPreferencesKey(key)] = value
    }
}
