/*
 * Serves a location catalog that ships as a SQLite asset. On first use it copies the database into
 * no-backup storage, checks its SHA-256 against a bundled JSON manifest, then opens it read-only
 * and keeps that one handle. Both countries and page run their SQL through query, which gets the
 * shared handle and runs the statement on a single worker thread, with coroutine cancellation
 * wired to the query. search filters an in-memory list and never touches the database.
 */
package com.branovio.xuanji.features.divination

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.os.CancellationSignal
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.Executors
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

object CityCatalog {
    /**
     * Volatile lets the unlocked first read see a handle published by another thread, and the
     * second check under the lock stops two callers from opening it twice.
     */
    @Volatile
    private var database: SQLiteDatabase? = null
    /**
     * A single thread means queries never run concurrently and finish in submission order.
     */
    private val queries = Executors.newSingleThreadExecutor()

    private suspend fun database(context: Context): SQLiteDatabase = withContext(Dispatchers.IO) {
        database ?: synchronized(this@CityCatalog) {
            database ?: run {
                fun sha(file: File): String {
                    val digest = MessageDigest.getInstance("SHA-256")
                    file.inputStream().buffered().use { input ->
                        val buffer = ByteArray(65_536)
                        while (true) {
                            val count = input.read(buffer)
                            if (count < 0) break
                            digest.update(buffer, 0, count)
                        }
                    }
                    // Gives lowercase hex, two digits per byte, so the 32-byte digest becomes 64
                    // characters to compare with the manifest value.
                    return digest.digest().joinToString("") { "%02x".format(it) }
                }

                val manifest = context.assets.open("location_catalog.json").bufferedReader().use {
                    Json.parseToJsonElement(it.readText()).jsonObject
                }
                val checksum = manifest.getValue("sha256").jsonPrimitive.content
                // The file name embeds the first 16 hex characters of the checksum, so a catalog
                // with a new checksum installs under a new name.
                val target = File(context.noBackupFilesDir, "locations-${checksum.take(16)}.db")
                // Reinstall the bundled catalog when it is missing or does not match the manifest checksum.
                if (!target.exists() || sha(target) != checksum) {
                    // The copy is checked before the rename, so target only ever receives a
                    // verified file. After a successful rename the delete finds nothing; after a
                    // failure it removes the partial copy.
                    val temporary = File("${target.path}.tmp")
                    try {
                        context.assets.open("location_catalog.db").use { input ->
                            temporary.outputStream().buffered().use { output -> input.copyTo(output) }
                        }
                        check(sha(temporary) == checksum) { "Location asset checksum failed" }
                        check(temporary.renameTo(target)) { "Could not install location catalog" }
                    } finally {
                        temporary.delete()
                    }
                }
                // The shared field is assigned only after install and open both succeed, so a
                // failure leaves it null and the next call retries.
                SQLiteDatabase.openDatabase(target.path, null, SQLiteDatabase.OPEN_READONLY or SQLiteDatabase.NO_LOCALIZED_COLLATORS).also { database = it }
            }
        }
    }

    private suspend fun <T> query(
        context: Context,
        sql: String,
        args: List<String> = emptyList(),
        read: (Cursor) -> T,
    ): T {
        val db = database(context)
        return suspendCancellableCoroutine { continuation ->
            val signal = CancellationSignal()
            // Cancelling the signal makes an in-flight rawQuery abort with an exception instead of
            // running to completion.
            continuation.invokeOnCancellation { signal.cancel() }
            // Queries run one at a time on a dedicated thread; cancelling the coroutine cancels the running query.
            queries.execute {
                // A query cancelled while still waiting in the executor queue is skipped without
                // touching the database.
                if (continuation.isActive) {
                    try {
                        // The read lambda consumes the cursor on the worker thread, and use closes
                        // it even if read throws.
                        val result = db.rawQuery(sql, args.toTypedArray(), signal).use(read)
                        if (continuation.isActive) continuation.resume(result)
                    } catch (e: Exception) {
                        if (continuation.isActive) continuation.resumeWithException(e)
                    }
                }
            }
        }
    }

    suspend fun countries(context: Context): List<LocationCountry> =
        query(context, "SELECT code,name FROM countries ORDER BY CASE WHEN code='CN' THEN 0 ELSE 1 END,code") { cursor ->
            buildList { while (cursor.moveToNext()) add(LocationCountry(cursor.getString(0), cursor.getString(1))) }
        }

    /**
     * An empty search lists the children of parent and throws if parent is null. A negative offset
     * is clamped to 0.
     */
    suspend fun page(context: Context, parent: String?, search: String, offset: Int = 0): LocationPage {
        val words = LocationSearch.words(search)
        val limit = 100
        val (sql, args) = if (words.isEmpty()) {
            (requireNotNull(parent) to "SELECT * FROM locations WHERE parent=? ORDER BY rowid LIMIT ${limit + 1} OFFSET ${offset.coerceAtLeast(0)}")
                .let { (value, query) -> query to listOf(value) }
        } else {
            val args = buildList {
                // The arguments follow placeholder order: one MATCH expression, one LIKE pattern
                // per word, then the exact-alias needle and the alias-prefix needle used for
                // ranking.
                add(words.joinToString(" ") { LocationSearch.tokens(it) })
                words.forEach { add("%${LocationSearch.like(it)}%") }
                add("\n${words.joinToString(" ")}\n")
                add("\n${words.joinToString(" ")}")
            }
            ("SELECT l.* FROM locations l JOIN location_search s ON s.docid=l.rowid " +
                "WHERE s.tokens MATCH ? AND ${words.joinToString(" AND ") { "l.aliases LIKE ? ESCAPE '\\'" }} " +
                "ORDER BY CASE WHEN instr(char(10)||l.aliases||char(10),?)>0 THEN 0 " +
                "WHEN instr(char(10)||l.aliases,?)>0 THEN 1 ELSE 2 END,length(l.name),l.id " +
                "LIMIT ${limit + 1} OFFSET ${offset.coerceAtLeast(0)}") to args
        }
        return query(context, sql, args) { cursor ->
            val rows = buildList { while (cursor.moveToNext()) add(cursor.city()) }
            // One extra row is fetched to detect more pages. With 101 rows, 100 are returned and
            // the flag is true.
            LocationPage(rows.take(limit), rows.size > limit)
        }
    }

    /**
     * Columns are looked up by name, and has_children and selectable count as true only when they
     * equal 1.
     */
    private fun Cursor.city() = City(
        getString(getColumnIndexOrThrow("name")), getString(getColumnIndexOrThrow("region")),
        getDouble(getColumnIndexOrThrow("longitude")), getDouble(getColumnIndexOrThrow("latitude")),
        getString(getColumnIndexOrThrow("timezone")), getString(getColumnIndexOrThrow("id")),
        getString(getColumnIndexOrThrow("country")), getString(getColumnIndexOrThrow("path")),
        getString(getColumnIndexOrThrow("timezone_source")), getInt(getColumnIndexOrThrow("has_children")) == 1,
        getInt(getColumnIndexOrThrow("selectable")) == 1,
    )

    /**
     * Every word must appear in the name or region, ignoring case, and an empty word list keeps
     * every city. The stable sort moves names that equal the trimmed query to the front and keeps
     * the rest in input order.
     */
    fun search(cities: List<City>, query: String): List<City> {
        val words = LocationSearch.words(query)
        return cities.filter { city ->
            words.all { word -> city.name.contains(word, ignoreCase = true) || city.region.contains(word, ignoreCase = true) }
        }.sortedByDescending { city -> city.name.equals(query.trim(), ignoreCase = true) }
    }
}
