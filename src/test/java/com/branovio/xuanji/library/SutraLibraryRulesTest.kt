/*
 * Tests three library rules without a screen. SutraSearchController runs under runTest's virtual
 * clock with a search lambda that logs each query and can throw. searchSutras reads the bundled
 * assets through the application context. chooseDailyQuote gets a one-book Catalog and a lambda
 * that supplies each section's lines.
 */
package com.branovio.xuanji.library

import androidx.test.core.app.ApplicationProvider
import com.branovio.xuanji.AppTestRunner
import com.branovio.xuanji.features.library.SutraLibraryService
import com.branovio.xuanji.features.library.SutraLibraryService.Catalog
import com.branovio.xuanji.features.library.SutraLibraryService.CatalogBook
import com.branovio.xuanji.features.library.SutraLibraryService.CatalogSection
import com.branovio.xuanji.features.library.SutraSearchController
import com.branovio.xuanji.features.library.searchSutras
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** Rules the library jobs rest on: the search controller, the one-character query, the quote choice. */
@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(AppTestRunner::class)
class SutraLibraryRulesTest {
    @Test
    fun searchControllerDebouncesDropsStaleAnswersAndRetriesErrors() = runTest {
        // Holds every query that reached the search lambda, so a debounced query shows up as a
        // missing entry.
        val asked = mutableListOf<String>()
        // Makes the first 坤 search throw, so that the error state and then retry can be checked.
        var fail = true
        // backgroundScope is cancelled when runTest ends, so the controller's pending work does
        // not keep the test waiting.
        val controller = SutraSearchController(backgroundScope) { query ->
            asked += query
            if (query == "坤" && fail) error("index") else listOf(query)
        }
        controller.submit("乾")
        advanceTimeBy(100)
        // 乾 is replaced 100 ms after it was sent, still inside its 250 ms wait, so it is never
        // searched.
        controller.submit("坤")
        advanceTimeBy(300)
        runCurrent()
        // Only the last query within 250 ms is searched.
        assertEquals(listOf("坤"), asked)
        // The thrown error reaches the state as a fixed user message, not as the exception's own
        // text.
        assertEquals("典籍索引暂时无法读取，请稍后重试。", controller.state.value.error)
        fail = false
        controller.retry()
        // Retry searches again with no time advanced, so it does not wait out the debounce.
        runCurrent()
        assertEquals(listOf("坤"), controller.state.value.results)
        controller.cancel()
        // cancel also clears the query text.
        assertEquals("", controller.state.value.query)
    }

    @Test
    fun oneCharacterQuerySearchesOnlyTitleAuthorAndCategory() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        // A single character searches only title, author and category, so 周 finds zhouyi alone.
        assertEquals(setOf("zhouyi"), searchSutras(context, "周").map { it.book.id }.toSet())
        // 水 stands only in the body of 道德经 第八章.
        assertTrue(searchSutras(context, "水").isEmpty())
        assertEquals(listOf("daodejing-03"), searchSutras(context, "上善若水").map { it.section.id })
    }

    @Test
    fun dailyQuoteSkipsInfoSectionsAndShortLinesAndRotatesByDay() {
        val info = CatalogSection("a-info", "基本信息")
        val body = CatalogSection("a-body", "正文")
        val book = CatalogBook(id = "a", categoryId = "易经", title = "甲", relativePath = "a.md", sections = listOf(info, body))
        val long = "天行健，君子以自强不息；地势坤，君子以厚德载物。"
        val text = mapOf(
            info to listOf("作者简介：此段文字虽然很长也不应当被选中。"),
            body to listOf("短句。", long, "书名：这是目录元数据行不应当作为每日一句。"),
        )
        // The info section is passed over, and the short line and the 书名： line are refused. Only
        // the long body line is left, so day 7 must pick it, at index 1 of its section.
        val quote = SutraLibraryService.chooseDailyQuote(Catalog(books = listOf(book)), 7) { _, section -> text.getValue(section) }
        assertEquals(long, quote?.snippet)
        assertEquals(1, quote?.paragraphIndex)
        // An empty Catalog yields null rather than throwing.
        assertNull(SutraLibraryService.chooseDailyQuote(Catalog(), 7) { _, _ -> emptyList() })
    }
}
