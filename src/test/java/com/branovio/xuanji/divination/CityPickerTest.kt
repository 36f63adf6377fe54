/*
 * Compose UI test of CitySelectionRow's picker. It opens the dialog by its tag and browses from
 * country to province to city, then searches by an English name. The selection callback writes
 * into a local var, which the test polls with waitUntil because the catalog loads asynchronously.
 * waitFor runs after every navigation step, so each click happens only once its row has been
 * scrolled into the list.
 */
package com.branovio.xuanji.divination

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.performScrollToNode
import com.branovio.xuanji.features.divination.City
import com.branovio.xuanji.features.divination.CitySelectionRow
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import com.branovio.xuanji.AppTestRunner

@RunWith(AppTestRunner::class)
class CityPickerTest {
    @get:Rule val compose = createComposeRule()

    /** Waits for the catalog page, then scrolls the place list to the row titled [text]. */
    private fun waitFor(text: String) {
        // First wait: either a scrollable list exists or the text is already on screen.
        compose.waitUntil(30_000) { compose.onAllNodes(hasScrollToIndexAction()).fetchSemanticsNodes().isNotEmpty() || compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
        // Lets the page change settle first: scrolling a list that is leaving the screen fails inside Compose.
        compose.waitForIdle()
        compose.waitUntil(30_000) {
            // runCatching turns a failed scroll, such as one made while the row is not yet in the
            // list, into a retry on the next poll.
            runCatching { compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text)) }.isSuccess
        }
    }

    @Test
    fun browsesIntoAProvinceAndSearchesByEnglishName() {
        var picked: City? = null
        compose.setContent { CitySelectionRow("出生地", picked?.name.orEmpty(), identifier = "place") { picked = it } }
        compose.onNodeWithTag("place").performClick()
        waitFor("中国")
        compose.onNodeWithText("中国").performClick()
        waitFor("广东省")
        // Provinces before 广东省 have 进入 too: the one on 广东省's line opens its cities.
        val province = compose.onNodeWithText("广东省").fetchSemanticsNode().boundsInRoot
        val enter = compose.onAllNodesWithText("进入").fetchSemanticsNodes()
            .indexOfFirst { it.boundsInRoot.center.y in province.top..province.bottom }
        compose.onAllNodesWithText("进入")[enter].performClick()
        waitFor("深圳")
        compose.onNodeWithText("深圳").performClick()
        compose.waitUntil(30_000) { picked != null }
        assertEquals("深圳", picked!!.name)
        // The latitude is a Double, so it is compared with a tolerance of 1e-6.
        assertEquals(22.5431, picked!!.latitude, 1e-6)

        compose.onNodeWithTag("place").performClick()
        // Reopening the picker and typing into city-search is expected to match the entry by its
        // English name.
        compose.onNodeWithTag("city-search").performTextInput("tokyo")
        waitFor("东京")
        // The zone id is shown on the result row and also comes back as the picked city's
        // timezone.
        compose.onNode(hasText("Asia/Tokyo")).assertExists()
        compose.onNodeWithText("东京").performClick()
        compose.waitUntil(30_000) { picked?.name == "东京" }
        assertEquals("Asia/Tokyo", picked!!.timezone)
    }
}
