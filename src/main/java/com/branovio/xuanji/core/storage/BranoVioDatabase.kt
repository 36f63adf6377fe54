package com.branovio.xuanji.core.storage

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.room.withTransaction
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(
    entities = [
        ArchiveEntity::class,
        ConversationEntity::class,
        MessageEntity::class,
        GenerationJobEntity::class,
        ChatDraftEntity::class
    ],
    version = 6,
    exportSchema = false
)
abstract class BranoVioDatabase : RoomDatabase() {
    abstract fun archives(): ArchiveDao
    abstract fun conversations(): ConversationDao
    abstract fun jobs(): JobDao
    abstract fun drafts(): ChatDraftDao

    /** 删除指定用户的全部本机同步缓存；不触及任何其它账号。 */
    suspend fun purgeOwner(owner: String) = withTransaction {
        // Runs inside withTransaction, so a failure in any of the five deletes rolls back all of
        // them and no owner data is partly removed.
        val db = openHelper.writableDatabase
        // Jobs and messages are found only through their owner's conversations, so they must go
        // before conversations; otherwise these subqueries would match nothing and the rows would
        // remain.
        db.execSQL("DELETE FROM generation_jobs WHERE sessionId IN (SELECT sessionId FROM conversations WHERE ownerKey=?)", arrayOf(owner))
        db.execSQL("DELETE FROM messages WHERE sessionId IN (SELECT sessionId FROM conversations WHERE ownerKey=?)", arrayOf(owner))
        db.execSQL("DELETE FROM conversations WHERE ownerKey=?", arrayOf(owner))
        db.execSQL("DELETE FROM archives WHERE ownerKey=?", arrayOf(owner))
        db.execSQL("DELETE FROM chat_drafts WHERE ownerKey=?", arrayOf(owner))
    }

    companion object {
        val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                fun add(table: String, column: String, declaration: String) {
                    val exists = db.query("PRAGMA table_info(`$table`)").use { cursor ->
                        val index = cursor.getColumnIndex("name")
                        var found = false
                        while (cursor.moveToNext()) {
                            if (cursor.getString(index) == column) {
                                found = true; break
                            }
                        }
                        found
                    }
                    if (!exists) db.execSQL("ALTER TABLE `$table` ADD COLUMN `$column` $declaration")
                }
                // SQLite adds a NOT NULL column to a table with rows only when a non-null default
                // is given; existing archives here get subjectScope 'unattributed'.
                add("archives", "subjectScope", "TEXT NOT NULL DEFAULT 'unattributed'")
                // Nullable columns need no default; existing rows read NULL.
                add("archives", "subjectId", "TEXT")
                add("archives", "subjectDisplayName", "TEXT")
                add("archives", "subjectType", "TEXT")
                add("archives", "deleted", "INTEGER NOT NULL DEFAULT 0")
                add("archives", "uploadJson", "TEXT NOT NULL DEFAULT ''")
                add("messages", "artifactIdsJson", "TEXT NOT NULL DEFAULT '[]'")
                add("messages", "metadataJson", "TEXT NOT NULL DEFAULT '{}'")
                add("generation_jobs", "assistantId", "TEXT NOT NULL DEFAULT ''")
                add("generation_jobs", "messageCreatedAt", "INTEGER NOT NULL DEFAULT 0")
                // The unique index needs existing archives to have distinct (ownerKey,
                // clientRequestId) pairs; a duplicate pair makes this statement, and so the
                // migration, throw.
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS index_archives_ownerKey_clientRequestId ON archives(ownerKey, clientRequestId)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_messages_sessionId ON messages(sessionId)")
            }
        }
        val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // IF NOT EXISTS makes the step a no-op when chat_drafts is already present; the
                // composite key allows one draft per owner and session.
                db.execSQL("CREATE TABLE IF NOT EXISTS chat_drafts (ownerKey TEXT NOT NULL, sessionId TEXT NOT NULL, question TEXT NOT NULL, artifactId TEXT, clarificationJson TEXT NOT NULL, status TEXT NOT NULL, PRIMARY KEY(ownerKey, sessionId))")
            }
        }
        val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                val exists = db.query("PRAGMA table_info(`chat_drafts`)").use { cursor ->
                    val index = cursor.getColumnIndex("name")
                    var found = false
                    while (cursor.moveToNext()) if (cursor.getString(index) == "operation") { found = true; break }
                    found
                }
                // Existing drafts get operation 'query'.
                if (!exists) db.execSQL("ALTER TABLE chat_drafts ADD COLUMN operation TEXT NOT NULL DEFAULT 'query'")
            }
        }

        val MIGRATION_4_5 = object : Migration(4, 5) {
            override fun migrate(db: SupportSQLiteDatabase) {
                val exists = db.query("PRAGMA table_info(`chat_drafts`)").use { cursor ->
                    val index = cursor.getColumnIndex("name")
                    var found = false
                    while (cursor.moveToNext()) if (cursor.getString(index) == "localArchiveId") { found = true; break }
                    found
                }
                if (!exists) db.execSQL("ALTER TABLE chat_drafts ADD COLUMN localArchiveId TEXT")
            }
        }

        val MIGRATION_5_6 = object : Migration(5, 6) {
            override fun migrate(db: SupportSQLiteDatabase) {
                val exists = db.query("PRAGMA table_info(archives)").use { cursor ->
                    val index = cursor.getColumnIndexOrThrow("name")
                    var found = false
                    while (cursor.moveToNext()) if (cursor.getString(index) == "locationJson") { found = true; break }
                    found
                }
                // Existing archives get an empty locationJson rather than NULL.
                if (!exists) db.execSQL("ALTER TABLE archives ADD COLUMN locationJson TEXT NOT NULL DEFAULT ''")
            }
        }
    }
}
