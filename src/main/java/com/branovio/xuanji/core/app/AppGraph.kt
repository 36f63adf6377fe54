/*
 * Acts as a process-wide locator holding the app's single JSON setup, token and preference stores,
 * Room database, API client and repository. Each property is lateinit with a private setter, so
 * init must run first, from the Application's onCreate; reading any of them earlier throws
 * UninitializedPropertyAccessException. init builds them in dependency order: json comes before
 * the API client and repository, and the database and token store come before the repository.
 */
package com.branovio.xuanji.core.app

import android.content.Context
import com.branovio.xuanji.BuildConfig
import androidx.room.Room
import com.branovio.xuanji.core.network.BranoVioApiClient
import com.branovio.xuanji.core.storage.ArchiveSyncWorker
import com.branovio.xuanji.core.storage.BranoVioDatabase
import com.branovio.xuanji.core.storage.BranoVioRepository
import com.branovio.xuanji.core.storage.PreferenceStore
import com.branovio.xuanji.core.storage.TokenStore
import kotlinx.serialization.json.Json

object AppGraph {
    lateinit var json: Json
        private set
    lateinit var tokenStore: TokenStore
        private set
    lateinit var preferences: PreferenceStore
        private set
    lateinit var database: BranoVioDatabase
        private set
    lateinit var repository: BranoVioRepository
        private set
    lateinit var branoVioApi: BranoVioApiClient
        private set

    fun init(context: Context) {
        // The application context is used because the stores and database outlive any single
        // activity.
        val appContext = context.applicationContext
        // Unknown keys are skipped when decoding, nulls are left out when encoding, default values
        // are still written, and lenient parsing accepts loosely formatted input.
        json = Json {
            ignoreUnknownKeys = true
            explicitNulls = false
            isLenient = true
            encodeDefaults = true
        }
        tokenStore = TokenStore(appContext)
        preferences = PreferenceStore(appContext)
        // Every migration step must be listed here, because Room fails at open when it finds no
        // migration path from the installed schema version.
        database = Room.databaseBuilder(appContext, BranoVioDatabase::class.java, "branovio.db")
            .addMigrations(
                BranoVioDatabase.MIGRATION_1_2,
                BranoVioDatabase.MIGRATION_2_3,
                BranoVioDatabase.MIGRATION_3_4,
                BranoVioDatabase.MIGRATION_4_5,
                BranoVioDatabase.MIGRATION_5_6,
            )
            .build()
        // Takes the base URL from the build configuration, so each build variant can target its
        // own server.
        branoVioApi = BranoVioApiClient(json, baseUrlOverride = BuildConfig.BRANOVIO_API_BASE_URL)
        // Sync scheduling is passed as a lambda that captures the application context, so the
        // repository can enqueue ArchiveSyncWorker for an owner without holding a Context.
        repository = BranoVioRepository(
            db = database,
            api = branoVioApi,
            tokens = tokenStore,
            json = json,
            scheduleSync = { owner -> ArchiveSyncWorker.enqueue(appContext, owner) },
        )
    }
}
