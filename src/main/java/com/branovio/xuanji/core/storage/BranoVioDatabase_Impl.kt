/*
 * Supplies the concrete Room database. It hands out one lazily built DAO of each kind, creates or
 * drops the five tables, and after a migration checks that every table matches what the entities
 * declare. Room calls createAllTables on a new file, onOpen on each open to start invalidation
 * tracking, and onValidateSchema after migrating. TABLES feeds table drops, the invalidation
 * tracker and clearAllTables, so a new table has to be added there as well as to CREATE_STATEMENTS
 * and expectedTables.
 */
package com.branovio.xuanji.core.storage

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.RoomOpenDelegateMarker
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

/**
 * Hand-written in the shape room-compiler 2.7 generates (Room finds it by name): the schema of the
 * five entities at version 6, and the check that a migrated database has that same schema.
 */
class BranoVioDatabase_Impl : BranoVioDatabase() {
    /**
     * Each DAO is built on first use and then reused; lazy is synchronized by default, so
     * concurrent first calls still share one instance.
     */
    private val archiveDao by lazy { ArchiveDao_Impl(this) }
    private val conversationDao by lazy { ConversationDao_Impl(this) }
    private val jobDao by lazy { JobDao_Impl(this) }
    private val chatDraftDao by lazy { ChatDraftDao_Impl(this) }

    override fun archives(): ArchiveDao = archiveDao
    override fun conversations(): ConversationDao = conversationDao
    override fun jobs(): JobDao = jobDao
    override fun drafts(): ChatDraftDao = chatDraftDao

    override fun createOpenDelegate(): RoomOpenDelegateMarker =
        object : RoomOpenDelegate(6, IDENTITY, IDENTITY) {
            override fun createAllTables(connection: SQLiteConnection) {
                // Statements run in list order, so each index is created after its table; IF NOT
                // EXISTS makes a repeat run harmless.
                CREATE_STATEMENTS.forEach { connection.execSQL(it) }
            }

            override fun dropAllTables(connection: SQLiteConnection) {
                // Dropping a table in SQLite also drops its indices, so only table names are
                // needed.
                TABLES.forEach { connection.execSQL("DROP TABLE IF EXISTS `$it`") }
            }

            override fun onCreate(connection: SQLiteConnection) {}

            override fun onOpen(connection: SQLiteConnection) {
                // Without this on every open the invalidation tracker would not watch the tables,
                // and observed queries would not re-run after writes.
                internalInitInvalidationTracker(connection)
            }

            override fun onPreMigrate(connection: SQLiteConnection) {}

            override fun onPostMigrate(connection: SQLiteConnection) {}

            override fun onValidateSchema(connection: SQLiteConnection): ValidationResult {
                // Tables are checked in map order and the first mismatch ends the check, so the
                // message names only one table.
                for ((table, expected) in expectedTables()) {
                    // read loads the live table's columns, foreign keys and indices from the
                    // database; equality compares them field by field with the declared TableInfo.
                    val found = read(connection, table)
                    if (expected != found) {
                        return ValidationResult(false, "$table(${BranoVioDatabase::class.qualifiedName}).\n Expected:\n$expected\n Found:\n$found")
                    }
                }
                return ValidationResult(true, null)
            }
        }

    override fun createInvalidationTracker(): InvalidationTracker = InvalidationTracker(this, *TABLES)

    /**
     * false tells Room there are no foreign keys to handle while clearing, which matches the empty
     * foreign key sets in expectedTables.
     */
    override fun clearAllTables() = performClear(false, *TABLES)

    private companion object {
        const val IDENTITY = "branovio-schema-v6"
        val TABLES = arrayOf("archives", "conversations", "messages", "generation_jobs", "chat_drafts")
        // These statements must agree with expectedTables in every column name, type, NOT NULL
        // flag, primary key position and index, or validation after a migration fails.
        val CREATE_STATEMENTS = listOf(
            "CREATE TABLE IF NOT EXISTS `archives` (`localId` TEXT NOT NULL, `ownerKey` TEXT NOT NULL, `clientRequestId` TEXT NOT NULL, `cloudId` TEXT, `system` TEXT NOT NULL, `title` TEXT NOT NULL, `summary` TEXT NOT NULL, `inputJson` TEXT NOT NULL, `resultJson` TEXT NOT NULL, `subjectScope` TEXT NOT NULL, `subjectId` TEXT, `subjectDisplayName` TEXT, `subjectType` TEXT, `createdAt` INTEGER NOT NULL, `syncState` TEXT NOT NULL, `deleted` INTEGER NOT NULL, `uploadJson` TEXT NOT NULL, `locationJson` TEXT NOT NULL, PRIMARY KEY(`localId`))",
            "CREATE UNIQUE INDEX IF NOT EXISTS `index_archives_ownerKey_clientRequestId` ON `archives` (`ownerKey`, `clientRequestId`)",
            "CREATE TABLE IF NOT EXISTS `conversations` (`sessionId` TEXT NOT NULL, `ownerKey` TEXT NOT NULL, `title` TEXT NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`sessionId`))",
            "CREATE TABLE IF NOT EXISTS `messages` (`id` TEXT NOT NULL, `sessionId` TEXT NOT NULL, `role` TEXT NOT NULL, `content` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `artifactIdsJson` TEXT NOT NULL, `metadataJson` TEXT NOT NULL, PRIMARY KEY(`id`))",
            "CREATE INDEX IF NOT EXISTS `index_messages_sessionId` ON `messages` (`sessionId`)",
            "CREATE TABLE IF NOT EXISTS `generation_jobs` (`jobId` TEXT NOT NULL, `sessionId` TEXT NOT NULL, `lastSeq` INTEGER NOT NULL, `assistantId` TEXT NOT NULL, `messageCreatedAt` INTEGER NOT NULL, `status` TEXT NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`jobId`))",
            "CREATE TABLE IF NOT EXISTS `chat_drafts` (`ownerKey` TEXT NOT NULL, `sessionId` TEXT NOT NULL, `question` TEXT NOT NULL, `artifactId` TEXT, `clarificationJson` TEXT NOT NULL, `status` TEXT NOT NULL, `operation` TEXT NOT NULL, `localArchiveId` TEXT, PRIMARY KEY(`ownerKey`, `sessionId`))",
        )

        /** What each entity declares, as Room compares it with the migrated database. */
        fun expectedTables(): Map<String, TableInfo> {
            // Each spec is split on single spaces: the first word is the column name, the second
            // its SQLite type, and the rest are optional flags.
            fun columns(vararg spec: String): Map<String, TableInfo.Column> = spec.associate { line ->
                // "name TYPE [notnull] [pkN]"
                val parts = line.split(' ')
                // The pk flag gives the column's position in the primary key: "sessionId TEXT
                // notnull pk2" yields 2, and a spec with no pk word yields 0.
                val pk = parts.firstOrNull { it.startsWith("pk") }?.removePrefix("pk")?.toInt() ?: 0
                // "cloudId TEXT" has no notnull word, so it becomes a nullable column outside the
                // key; no column declares a default value.
                parts[0] to TableInfo.Column(parts[0], parts[1], "notnull" in parts, pk, null, TableInfo.CREATED_FROM_ENTITY)
            }
            // Every table is declared with no foreign keys.
            fun table(name: String, columns: Map<String, TableInfo.Column>, vararg indices: TableInfo.Index) =
                name to TableInfo(name, columns, emptySet(), indices.toSet())
            return mapOf(
                table(
                    "archives",
                    columns(
                        "localId TEXT notnull pk1", "ownerKey TEXT notnull", "clientRequestId TEXT notnull", "cloudId TEXT",
                        "system TEXT notnull", "title TEXT notnull", "summary TEXT notnull", "inputJson TEXT notnull",
                        "resultJson TEXT notnull", "subjectScope TEXT notnull", "subjectId TEXT", "subjectDisplayName TEXT",
                        "subjectType TEXT", "createdAt INTEGER notnull", "syncState TEXT notnull", "deleted INTEGER notnull",
                        "uploadJson TEXT notnull", "locationJson TEXT notnull",
                    ),
                    TableInfo.Index("index_archives_ownerKey_clientRequestId", true, listOf("ownerKey", "clientRequestId"), listOf("ASC", "ASC")),
                ),
                table("conversations", columns("sessionId TEXT notnull pk1", "ownerKey TEXT notnull", "title TEXT notnull", "updatedAt INTEGER notnull")),
                table(
                    "messages",
                    columns(
                        "id TEXT notnull pk1", "sessionId TEXT notnull", "role TEXT notnull", "content TEXT notnull",
                        "createdAt INTEGER notnull", "artifactIdsJson TEXT notnull", "metadataJson TEXT notnull",
                    ),
                    TableInfo.Index("index_messages_sessionId", false, listOf("sessionId"), listOf("ASC")),
                ),
                table(
                    "generation_jobs",
                    columns(
                        "jobId TEXT notnull pk1", "sessionId TEXT notnull", "lastSeq INTEGER notnull", "assistantId TEXT notnull",
                        "messageCreatedAt INTEGER notnull", "status TEXT notnull", "updatedAt INTEGER notnull",
                    ),
                ),
                table(
                    "chat_drafts",
                    columns(
                        "ownerKey TEXT notnull pk1", "sessionId TEXT notnull pk2", "question TEXT notnull", "artifactId TEXT",
                        "clarificationJson TEXT notnull", "status TEXT notnull", "operation TEXT notnull", "localArchiveId TEXT",
                    ),
                ),
            )
        }
    }
}
