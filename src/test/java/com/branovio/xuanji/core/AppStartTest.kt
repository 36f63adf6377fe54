/*
 * Robolectric tests of the app's startup graph and its token store. The first test writes a
 * version 1 SQLite file by hand before anything reads the database, so AppGraph.database has to
 * migrate it to version 6. It then checks the migrated row, a draft round trip and purgeOwner, and
 * that each other graph member can be built. The second test checks which owner keys saveSession
 * accepts and how markAccountErased clears the session and queues the owner for cleanup. It also
 * checks that renaming a synced archive marks it for upload again.
 */
package com.branovio.xuanji.core

import android.database.sqlite.SQLiteDatabase
import com.branovio.xuanji.AppTestRunner
import com.branovio.xuanji.core.app.AppGraph
import com.branovio.xuanji.core.storage.ArchiveEntity
import com.branovio.xuanji.core.storage.ChatDraftEntity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

@RunWith(AppTestRunner::class)
class AppStartTest {
    /**
     * The Application Robolectric created; the test expects Room to open the same branovio.db path
     * that getDatabasePath returns here.
     */
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun startBuildsEveryPartAndTheDatabaseMigratesFromVersion1To6() {
        // A version 1 database as an old install left it, with one chart in it.
        val file = app.getDatabasePath("branovio.db").apply { parentFile?.mkdirs() }
        // The schema is written with raw SQL and the version is set to 1 afterwards, so Room finds
        // an existing old schema rather than creating a fresh one; use closes this handle before
        // Room opens the file.
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL("CREATE TABLE archives (localId TEXT NOT NULL PRIMARY KEY, ownerKey TEXT NOT NULL, clientRequestId TEXT NOT NULL, cloudId TEXT, system TEXT NOT NULL, title TEXT NOT NULL, summary TEXT NOT NULL, inputJson TEXT NOT NULL, resultJson TEXT NOT NULL, createdAt INTEGER NOT NULL, syncState TEXT NOT NULL)")
            db.execSQL("CREATE TABLE conversations (sessionId TEXT NOT NULL PRIMARY KEY, ownerKey TEXT NOT NULL, title TEXT NOT NULL, updatedAt INTEGER NOT NULL)")
            db.execSQL("CREATE TABLE messages (id TEXT NOT NULL PRIMARY KEY, sessionId TEXT NOT NULL, role TEXT NOT NULL, content TEXT NOT NULL, createdAt INTEGER NOT NULL)")
            db.execSQL("CREATE TABLE generation_jobs (jobId TEXT NOT NULL PRIMARY KEY, sessionId TEXT NOT NULL, lastSeq INTEGER NOT NULL, status TEXT NOT NULL, updatedAt INTEGER NOT NULL)")
            db.execSQL("INSERT INTO archives VALUES ('a1','guest:android','r1',NULL,'bazi','旧档','s','{}','{}',1,'local')")
            db.version = 1
        }
        // The Application has run AppGraph.init; Room opens the file on first use.
        val archive = runBlocking { AppGraph.database.archives().get("a1") }
        // The inserted row had no subjectScope column, so the expected value "unattributed" has to
        // come from the migration filling in a default.
        assertEquals("unattributed", archive?.subjectScope)
        // Reading the version through the open helper confirms that every migration up to 6 ran.
        assertEquals(6, AppGraph.database.openHelper.readableDatabase.version)
        runBlocking {
            AppGraph.database.drafts().save(ChatDraftEntity("user:1", "s1", question = "问"))
            assertEquals("问", AppGraph.database.drafts().get("user:1")?.question)
            // purgeOwner is expected to delete the draft stored under the same owner key, so the
            // following get returns null.
            AppGraph.database.purgeOwner("user:1")
            assertNull(AppGraph.database.drafts().get("user:1"))
        }
        // A true isConfigured means the client's default base URL passes validation; the three
        // bare reads below only force each lazy member to be built, so not throwing is the check.
        assertEquals(true, AppGraph.branoVioApi.isConfigured)
        AppGraph.preferences
        AppGraph.repository
        AppGraph.json
    }

    @Test
    fun tokenStoreKeepsOnlyUserOwnersAndSignedInRenamesGoBackToTheCloud() {
        val tokens = AppGraph.tokenStore
        // Only keys of the form user:<id> are accepted: both a guest key and a user key with
        // nothing after the colon throw.
        assertThrows(IllegalArgumentException::class.java) { tokens.saveSession("t", "guest:android") }
        assertThrows(IllegalArgumentException::class.java) { tokens.saveSession("t", "user:") }
        tokens.saveSession("t", "user:7")
        assertEquals("t" to "user:7", tokens.session())
        // Erasing the account clears the stored session and records the owner, which
        // pendingCleanupOwners then reports.
        tokens.markAccountErased("user:7")
        assertNull(tokens.session())
        assertEquals(setOf("user:7"), tokens.pendingCleanupOwners())
        // A synced chart renamed on the device is marked for upload; unsynced() finds it.
        runBlocking {
            val dao = AppGraph.database.archives()
            // The row starts as synced with a cloud id, so rename has to change its syncState for
            // unsynced() to return it.
            dao.upsert(ArchiveEntity("c1", "user:7", "r", "cloud-1", "bazi", "t", "s", "{}", "{}", createdAt = 1, syncState = "synced"))
            dao.rename("c1", "新名")
            assertEquals(listOf("pending"), dao.unsynced("user:7").map { it.syncState })
        }
    }
}
