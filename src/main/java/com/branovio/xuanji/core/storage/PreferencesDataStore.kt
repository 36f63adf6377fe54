/*
 * Declares one preferences DataStore file, branovio_preferences, reached from any Context.
 */
package com.branovio.xuanji.core.storage

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.Preferences

internal val Context.preferences: DataStore<Preferences> by preferencesDataStore("branovio_preferences")
