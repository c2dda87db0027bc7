/*
 * One preferences DataStore per process, named "brariren_settings", reached through this Context
 * extension.
 */
package com.brariren.player

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

internal val Context.playlistDataStore: DataStore<Preferences> by preferencesDataStore(name = "brariren_settings")
