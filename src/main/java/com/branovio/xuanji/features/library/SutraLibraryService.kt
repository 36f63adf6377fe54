/*
 * Serves a Chinese text library bundled in the app's assets: a JSON catalog is decoded once and
 * cached, and each book is a text file whose sections are 1-based inclusive line ranges. Section
 * lines are read from the asset, joined into paragraphs, and split into reader pages of a fixed
 * paragraph count. Search copies a bundled SQLite full-text index into the app's database folder
 * on first use, then maps hits back to catalog books and sections by id. Search and the daily
 * quote both go through loadCatalog, so they share the cached catalog.
 */
package com.branovio.xuanji.features.library

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import com.branovio.xuanji.core.app.AppGraph
import java.io.IOException
import java.text.Normalizer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

object SutraLibraryService {
    /**
     * Written without a lock, so two first calls to loadCatalog at the same time may each decode
     * the file; the last write wins.
     */
    @Volatile
    private var cachedCatalog: Catalog? = null
    private val sourceNotice = Regex(
        pattern = "(?i)(github|https?://|www\\.)|^(来源|來源|下载|下載|版权|版權|文件|整理说明|整理說明|校对说明|校對說明)\\s*[:：]"
    )
    /**
     * Allows an optional bullet and a bold marker before the label; isQuoteParagraph also strips
     * "**" before matching.
     */
    private val catalogMetadata = Regex(
        pattern = "^(?:[-*•]\\s*)?(?:\\*\\*)?(书名|書名|作者|朝代|版本|类别|類別|题名|題名|卷数|卷數|简介|簡介)\\s*[:：]"
    )
    /**
     * Used with matches(), so the whole line must match; the trailing ".*" lets any text follow
     * the numbered-entry marker.
     */
    private val startsSemanticEntry = Regex(
        pattern = "^(?:[甲乙丙丁戊己庚辛壬癸][+＋加：:]|[0-9一二三四五六七八九十百]+[、.．]|第[一二三四五六七八九十百0-9]+[章节篇卷]).*"
    )

    /**
     * The defaults let JSON with missing keys decode; the counts are taken as stored, not
     * recomputed from the lists.
     */
    @Serializable
    data class Catalog(
        @SerialName("schema_version") val schemaVersion: Int = 1,
        @SerialName("book_count") val bookCount: Int = 0,
        @SerialName("category_count") val categoryCount: Int = 0,
        @SerialName("section_count") val sectionCount: Int = 0,
        val categories: List<String> = emptyList(),
        val books: List<CatalogBook> = emptyList(),
    )

    @Serializable
    data class CatalogBook(
        val id: String,
        @SerialName("category_id") val categoryId: String,
        val title: String,
        val author: String? = null,
        @SerialName("cover_title") val coverTitle: String? = null,
        @SerialName("relative_path") val relativePath: String,
        @SerialName("character_count") val characterCount: Long = 0L,
        val sections: List<CatalogSection> = emptyList(),
    )

    /**
     * With the defaults (lineStart 1, lineEnd 0) the range is empty, and reading it yields no
     * paragraphs.
     */
    @Serializable
    data class CatalogSection(
        val id: String,
        val heading: String,
        val level: Int = 2,
        @SerialName("line_start") val lineStart: Int = 1,
        @SerialName("line_end") val lineEnd: Int = 0,
    )

    data class SearchResult(val book: CatalogBook, val section: CatalogSection, val snippet: String, val paragraphIndex: Int = 0)
    /**
     * sourceParagraphStart is the offset of this page's first paragraph within its section.
     */
    data class ReaderPage(val id: String, val sourceSectionId: String, val title: String, val paragraphs: List<String>, val sourceParagraphStart: Int)

    internal fun peekCatalog(): Catalog? = cachedCatalog

    /**
     * A missing asset or malformed JSON throws, and nothing is cached in that case.
     */
    fun loadCatalog(context: Context): Catalog {
        cachedCatalog?.let { return it }
        val decoded = AppGraph.json.decodeFromString(
            Catalog.serializer(),
            context.assets.open("sutras/SutraCatalog.json").bufferedReader().use { it.readText() },
        )
        return decoded.also { cachedCatalog = it }
    }

    /**
     * Any failure yields an empty list, while readSection lets the exception through.
     */
    fun readBookLines(context: Context, book: CatalogBook): List<String> =
        runCatching { context.assets.open("sutras/${book.relativePath}").bufferedReader().use { it.readLines() } }.getOrDefault(emptyList())

    fun sectionParagraphs(lines: List<String>, section: CatalogSection): List<String> {
        if (lines.isEmpty()) return emptyList()
        val start = (section.lineStart - 1).coerceIn(0, lines.size - 1)
        val end = section.lineEnd.coerceAtMost(lines.size)
        return semanticParagraphs(lines.subList(start, end))
    }

    fun readSection(context: Context, book: CatalogBook, section: CatalogSection): List<String> {
        // Reopens and streams the asset on every call. lineStart 3 with lineEnd 5 drops 2 lines
        // and takes 3.
        val lines = context.assets.open("sutras/${book.relativePath}").bufferedReader().use { reader ->
            reader.lineSequence()
                .drop((section.lineStart - 1).coerceAtLeast(0))
                .take((section.lineEnd - section.lineStart + 1).coerceAtLeast(0))
                .toList()
        }
        return semanticParagraphs(lines)
    }

    /**
     * Each section becomes one or more pages, or none if it has no paragraphs; maxParagraphs must
     * be positive, or chunked throws.
     */
    fun readerPages(context: Context, book: CatalogBook, maxParagraphs: Int = 80): List<ReaderPage> =
        book.sections.flatMap { section ->
            val chunks = readSection(context, book, section).chunked(maxParagraphs)
            // Example: 170 paragraphs with a limit of 80 give pages 0, 1 and 2, starting at
            // paragraphs 0, 80 and 160.
            chunks.mapIndexed { index, paragraphs ->
                ReaderPage(
                    id = "${section.id}:$index",
                    sourceSectionId = section.id,
                    // Sections split over several pages get a numbered suffix on every page.
                    title = section.heading + if (chunks.size > 1) "（${chinesePageNumber(index + 1)}）" else "",
                    paragraphs = paragraphs,
                    sourceParagraphStart = index * maxParagraphs,
                )
            }
        }

    // Joins wrapped source lines into paragraphs; a paragraph ends at a blank line, a heading,
    // closing punctuation or a line that starts a new numbered entry.
    private fun semanticParagraphs(rawLines: List<String>): List<String> {
        val paragraphs = mutableListOf<String>()
        var current = ""
        fun flush() {
            // Whitespace-only text is dropped instead of becoming a paragraph.
            current.trim().takeIf { it.isNotEmpty() }?.let(paragraphs::add)
            current = ""
        }
        for (rawLine in rawLines) {
            val line = rawLine.trim()
            if (line.isEmpty()) {
                flush()
                continue
            }
            // Heading lines end the paragraph and are discarded, not kept as text.
            if (line.startsWith("#")) {
                flush()
                continue
            }
            // Strips each prefix at most once and in this order, so "> - x" becomes "x" but "- >
            // x" stays "> x".
            val body = line.removePrefix("> ").removePrefix("- ").removePrefix("* ")
            // Wrapped lines are appended with no separator. After "如是我聞。" the next line starts a
            // new paragraph, because the current text ends with "。".
            if (current.isEmpty() || current.endsSemanticParagraph() || body.matches(startsSemanticEntry)) {
                flush()
                current = body
            } else {
                current += body
            }
        }
        flush()
        return paragraphs
    }

    private fun String.endsSemanticParagraph(): Boolean =
        trimEnd('”', '’', '」', '』', '》', '）', ']', ')').lastOrNull()?.let { it in "。！？!?；;" } ?: false

    /**
     * Values 1 to 20 become Chinese numerals; 21 and above fall back to digits, such as "21".
     */
    private fun chinesePageNumber(value: Int): String = listOf(
        "一", "二", "三", "四", "五", "六", "七", "八", "九", "十",
        "十一", "十二", "十三", "十四", "十五", "十六", "十七", "十八", "十九", "二十",
    ).getOrElse(value - 1) { value.toString() }

    /**
     * Scans lazily, and returns the section containing the first readable line that lies inside
     * any section's range. It is null if no such line exists.
     */
    @Throws(IOException::class)
    fun firstReadableSection(context: Context, book: CatalogBook): CatalogSection? =
        context.assets.open("sutras/${book.relativePath}").bufferedReader().use { reader ->
            reader.lineSequence().withIndex().firstNotNullOfOrNull { (index, line) ->
                if (!isReadingContent(line.trim())) {
                    null
                } else {
                    // index is 0-based while section ranges are 1-based, hence index + 1.
                    book.sections.firstOrNull { section -> index + 1 in section.lineStart..section.lineEnd }
                }
            }
        }

    fun search(context: Context, rawQuery: String, limit: Int = 80): List<SearchResult> {
        val query = rawQuery.trim()
        if (query.isEmpty()) return emptyList()
        // The bundled index is copied only when this file is absent.
        val database = context.getDatabasePath("sutra-search-v2.sqlite")
        if (!database.exists()) {
            database.parentFile?.mkdirs()
            context.assets.open("sutras/SutraSearchAndroid.sqlite").use { input ->
                database.outputStream().use { output -> input.copyTo(output) }
            }
        }
        // NFKC folds full-width letters and digits, so "ＡＢ" becomes "ab" after lowercasing.
        val normalizedQuery = Normalizer.normalize(query, Normalizer.Form.NFKC).lowercase()
        // CJK runs are split into overlapping bigrams to match the index tokens.
        val chineseGroups = Regex("[\\u3400-\\u4dbf\\u4e00-\\u9fff\\uf900-\\ufaff]+").findAll(normalizedQuery)
            .flatMap { match ->
                val value = match.value
                // "觀自在" yields "觀自" and "自在"; a one-character run such as "佛" stays as it is.
                if (value.length == 1) sequenceOf(value) else value.windowed(size = 2, step = 1, partialWindows = false).asSequence()
            }
            .toList()
        val latinTerms = Regex("[a-z0-9]+").findAll(normalizedQuery).map { it.value }.toList()
        // A single CJK character only searches the title, author and category columns.
        val ftsQuery = if (normalizedQuery.length == 1 && normalizedQuery.matches(Regex("[\\u3400-\\u4dbf\\u4e00-\\u9fff\\uf900-\\ufaff]+"))) {
            // Example: "心" becomes "title_tokens:心 OR author_tokens:心 OR category_tokens:心".
            listOf("title_tokens", "author_tokens", "category_tokens").joinToString(" OR ") { "$it:$normalizedQuery" }
        } else {
            // Platform SQLite parses the FTS standard syntax: juxtaposed terms are AND-ed, and a
            // written "AND" would be searched as the word "and".
            (chineseGroups + latinTerms).distinct().joinToString(" ") { "\"$it\"" }
        }
        // A query made only of punctuation or other scripts yields no terms.
        if (ftsQuery.isBlank()) return emptyList()
        val catalog = loadCatalog(context)
        val books = catalog.books.associateBy { book -> book.id }
        val sections = catalog.books.flatMap { book -> book.sections }.associateBy { section -> section.id }
        return SQLiteDatabase.openDatabase(database.path, null, SQLiteDatabase.OPEN_READONLY).use { candidateDb ->
            val cursor = candidateDb.rawQuery(
                "SELECT b.id, s.section_id FROM sutra_fts f JOIN sections s ON s.rowid=f.rowid JOIN books b ON b.id=s.book_id WHERE sutra_fts MATCH ? LIMIT ?",
                arrayOf(ftsQuery, (limit * 4).coerceAtLeast(160).toString()),
            )
            cursor.use {
                buildList {
                    val seen = linkedSetOf<String>()
                    while (it.moveToNext()) {
                        // Index rows whose ids are not in the catalog are ignored.
                        val book = books[it.getString(0)] ?: continue
                        val section = sections[it.getString(1)] ?: continue
                        // Each book-section pair is reported once, in the order the index returns
                        // it.
                        if (seen.add("${book.id}:${section.id}")) {
                            val paragraphs = readSection(context, book, section)
                            // Matches the trimmed raw query, not the normalized form. If no
                            // paragraph contains it, index 0 is used, and the snippet is empty for
                            // an empty section.
                            val paragraphIndex = paragraphs.indexOfFirst { line -> line.contains(query, ignoreCase = true) }.coerceAtLeast(0)
                            val snippet = paragraphs.getOrNull(paragraphIndex).orEmpty()
                            add(SearchResult(book, section, snippet.take(120), paragraphIndex))
                        }
                        if (size >= limit) break
                    }
                }
            }
        }
    }

    fun dailyQuote(context: Context, epochDay: Long): SearchResult? =
        chooseDailyQuote(loadCatalog(context), epochDay) { book, section -> readSection(context, book, section) }

    /**
     * The caller supplies read, so the selection runs without assets. The same catalog and
     * epochDay always give the same quote.
     */
    internal fun chooseDailyQuote(
        catalog: Catalog,
        epochDay: Long,
        read: (CatalogBook, CatalogSection) -> List<String>,
    ): SearchResult? {
        // An empty catalog skips the loop and returns null.
        for (bookOffset in catalog.books.indices) {
            // floorMod keeps negative days in range. With 5 books and epochDay 12, books are tried
            // in the order 2, 3, 4, 0, 1.
            val book = catalog.books[Math.floorMod(epochDay + bookOffset, catalog.books.size.toLong()).toInt()]
            for (section in book.sections) {
                // Sections with these information headings are never quoted.
                if (section.heading in setOf("基本信息", "作者简介", "作者簡介", "书籍信息", "書籍信息", "版本说明", "版本說明")) continue
                val readable = read(book, section)
                val paragraphIndices = readable.indices.filter { index -> isQuoteParagraph(readable[index]) }
                if (paragraphIndices.isEmpty()) continue
                // epochDay 12 with 5 candidate paragraphs picks the candidate at position 2.
                val index = paragraphIndices[Math.floorMod(epochDay, paragraphIndices.size.toLong()).toInt()]
                return SearchResult(book, section, readable[index], index)
            }
        }
        return null
    }

    /**
     * Rejects blank lines, Markdown headings, code fences, tags, images, table rows and source
     * notices.
     */
    private fun isReadingContent(line: String): Boolean = line.isNotBlank() &&
        !line.startsWith("#") && !line.startsWith("```") && !line.startsWith("<") &&
        !line.startsWith("![") && !line.startsWith("|") && sourceNotice.containsMatchIn(line).not()

    /**
     * Requires at least 12 characters in U+3400 to U+9FFF and at least one Chinese clause or
     * sentence punctuation mark.
     */
    private fun isQuoteParagraph(line: String): Boolean =
        isReadingContent(line) &&
            !catalogMetadata.containsMatchIn(line.replace("**", "")) &&
            line.count { it.code in 0x3400 until 0xa000 } >= 12 &&
            line.any { it in "，。！？；：" }
}
