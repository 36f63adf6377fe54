/*
 * Drives SutraLibraryView on the bundled assets through four flows: browsing by category,
 * searching and opening a hit, paging in the reader with its font step and position written to
 * AppGraph.preferences, and the daily quote. Each first lookup of a tag or text polls for up to 30
 * s through waitForTag or waitForText. The screen is fixed at 411 by 891 dp for every test.
 */
package com.branovio.xuanji.library

import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.branovio.xuanji.AppTestRunner
import com.branovio.xuanji.core.app.AppGraph
import com.branovio.xuanji.features.library.SutraLibraryService
import com.branovio.xuanji.features.library.SutraLibraryView
import java.time.LocalDate
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** The 藏经阁 tab's four jobs, run through SutraLibraryView on the bundled assets. */
@RunWith(AppTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class SutraLibraryViewTest {
    @get:Rule
    val compose = createComposeRule()

    /**
     * useUnmergedTree finds tags on nodes that Compose merges into a parent, such as items inside
     * a clickable row.
     */
    private fun waitForTag(tag: String) = compose.waitUntil(30_000) {
        compose.onAllNodesWithTag(tag, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * With substring = true, text that is only part of a longer node text still matches.
     */
    private fun waitForText(text: String) = compose.waitUntil(30_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun browseShelfShowsTheChosenCategorysBooks() {
        compose.setContent { SutraLibraryView() }
        waitForTag("sutra-category-中医")
        // The first category is selected at start and lists its book.
        compose.onNodeWithTag("sutra-book-zhouyi").assertExists()
        // Choosing 中医 swaps the shelf: suwen appears, and zhouyi from the first category goes.
        compose.onNodeWithTag("sutra-category-中医").performClick()
        compose.onNodeWithTag("sutra-category-中医").assertIsSelected()
        compose.onNodeWithTag("sutra-book-suwen").assertExists()
        compose.onNodeWithTag("sutra-book-zhouyi").assertDoesNotExist()
    }

    @Test
    fun searchShowsHitsOpensTheReaderAndSaysWhenNothingMatches() {
        compose.setContent { SutraLibraryView() }
        waitForTag("sutra-search-field")
        compose.onNodeWithTag("sutra-search-field").performTextInput("上善若水")
        waitForTag("sutra-search-hit-daodejing-03")
        compose.onNodeWithTag("sutra-search-hit-daodejing-03").assertTextContains("上善若水。水善利万物而不争", substring = true)

        // performTextReplacement replaces the field's whole text, where performTextInput would
        // append to the earlier query.
        compose.onNodeWithTag("sutra-search-field").performTextReplacement("量子纠缠")
        waitForText("未检得相关典籍")

        // Searching again after the miss must bring the hit back, so the empty state does not
        // stick.
        compose.onNodeWithTag("sutra-search-field").performTextReplacement("上善若水")
        waitForTag("sutra-search-hit-daodejing-03")
        compose.onNodeWithTag("sutra-search-hit-daodejing-03").performClick()
        waitForTag("sutra-reader-page")
        compose.onNodeWithText("第八章").assertExists()
        // The hit opens its own section, the third of three, not the book's first.
        compose.onNodeWithTag("sutra-reader-progress").assertTextContains("3 / 3")
    }

    @Test
    fun readerPagesKeepsPositionAndFontStep() {
        // Read directly, to check what the reader wrote and not only what it shows.
        val preferences = AppGraph.preferences
        compose.setContent { SutraLibraryView() }
        waitForTag("sutra-book-zhouyi")
        compose.onNodeWithTag("sutra-book-zhouyi").performClick()
        waitForTag("sutra-reader-page")
        // The book opens at section 1 of zhouyi's 2.
        compose.onNodeWithTag("sutra-reader-progress").assertTextContains("1 / 2")
        compose.onNodeWithText("乾卦").assertExists()

        compose.onNodeWithTag("sutra-reader-next").performClick()
        compose.onNodeWithText("坤卦").assertExists()
        compose.onNodeWithText("象曰：地势坤，君子以厚德载物。").assertExists()

        compose.onNodeWithTag("sutra-reader-typography").performClick()
        compose.onNodeWithTag("sutra-font-larger").performClick()
        // Waits until the step stored in preferences is 3, so the change is saved and not held
        // only on screen.
        compose.waitUntil(30_000) { runBlocking { preferences.fontStep().first() } == 3 }
        compose.onNodeWithTag("sutra-font-step").assertTextContains("3")

        compose.onNodeWithTag("sutra-reader-back").performClick()
        waitForTag("sutra-book-zhouyi")
        // Leaving the reader stores the shown section's id under the book id.
        assertEquals("zhouyi-02", runBlocking { preferences.readerSection("zhouyi").first() })
        // Reopening the book returns to the saved section.
        compose.onNodeWithTag("sutra-book-zhouyi").performClick()
        waitForTag("sutra-reader-page")
        compose.onNodeWithTag("sutra-reader-progress").assertTextContains("2 / 2")
    }

    @Test
    fun dailyQuoteIsShownAndOpensItsPassage() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        // The expected quote is worked out for today's epoch day, and !! fails the test when none
        // is found.
        val expected = SutraLibraryService.dailyQuote(context, LocalDate.now().toEpochDay())!!
        compose.setContent { SutraLibraryView() }
        waitForTag("sutra-daily-quote")
        compose.onNodeWithTag("sutra-daily-quote").assertTextContains(expected.snippet)
        compose.onNodeWithTag("sutra-daily-quote").performClick()
        waitForTag("sutra-reader-page")
        // The reader opens at the quote's passage, so its snippet is on the page.
        compose.onNodeWithText(expected.snippet).assertExists()
    }
}
