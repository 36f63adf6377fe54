/*
 * Reads and writes reader position, font step, a per-owner persona string and the notification
 * switch in the shared preferences DataStore. Each read is a Flow that emits again whenever the
 * store changes and falls back to a default when its key is absent.
 */
package com.branovio.xuanji.core.storage

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey as booleanKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey as intKey
import androidx.datastore.preferences.core.stringPreferencesKey as stringKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class PreferenceStore(context: Context) {
    private val context = context.applicationContext

    fun readerSection(bookId: String): Flow<String?> = context.preferences.data.map { preferences ->
        preferences[stringKey("reader:$bookId")]
    }

    fun readerParagraph(bookId: String): Flow<Int> = context.preferences.data.map { preferences ->
        preferences[intKey("reader-paragraph:$bookId")] ?: 0
    }

    /**
     * Both keys change in one edit, so observers never see the new section paired with the old
     * paragraph.
     */
    suspend fun saveReaderPosition(bookId: String, sectionId: String, paragraph: Int) {
        context.preferences.edit {
            it[stringKey("reader:$bookId")] = sectionId
            it[intKey("reader-paragraph:$bookId")] = paragraph
        }
    }

    fun fontStep(): Flow<Int> = context.preferences.data.map { preferences ->
        preferences[intKey("reader-font")] ?: 2
    }

    /**
     * Updates only the section key; any paragraph stored for this book stays as it was.
     */
    suspend fun saveReader(bookId: String, sectionId: String) {
        context.preferences.edit {
            it[stringKey("reader:$bookId")] = sectionId
        }
    }

    suspend fun saveFontStep(step: Int) {
        context.preferences.edit {
            // Clamped on write only: 7 is stored as 4 and -1 as 0, while reads return the stored
            // value or 2 when unset.
            it[intKey("reader-font")] = step.coerceIn(0, 4)
        }
    }

    fun xuanjiziPersona(owner: String): Flow<String?> = context.preferences.data.map { preferences ->
        preferences[stringKey("xuanjizi-persona:$owner")]
    }

    suspend fun saveXuanjiziPersona(owner: String, value: String) {
        // Throws IllegalArgumentException for an owner without the user: prefix; the matching read
        // does no such check.
        require(owner.startsWith("user:"))
        context.preferences.edit {
            it[stringKey("xuanjizi-persona:$owner")] = value
        }
    }

    fun notificationsEnabled(): Flow<Boolean> = context.preferences.data.map {
        it[booleanKey("account-notifications")] ?: true
    }

    suspend fun saveNotificationsEnabled(enabled: Boolean) {
        context.preferences.edit {
            it[booleanKey("account-notifications")] = enabled
        }
    }
}
