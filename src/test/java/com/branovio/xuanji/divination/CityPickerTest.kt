package com.branovio.xuanji.divination

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.branovio.xuanji.features.divination.City
import com.branovio.xuanji.features.divination.CitySelectionRow
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CityPickerTest {
    @get:Rule val compose = createComposeRule()

    private fun waitFor(text: String) = compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun browsesIntoAProvinceAndSearchesByEnglishName() {
        var picked: City? = null
        compose.setContent { CitySelectionRow("出生地", picked?.name.orEmpty(), identifier = "place") { picked = it } }
        compose.onNodeWithTag("place").performClick()
        waitFor("中国")
        compose.onNodeWithText("中国").performClick()
        waitFor("广东省")
        // 广东省 has children: 进入 opens its cities, the first of which is picked.
        compose.onAllNodesWithText("进入")[1].performClick()
        waitFor("深圳")
        compose.onNodeWithText("深圳").performClick()
        compose.waitUntil(5_000) { picked != null }
        assertEquals("深圳", picked!!.name)
        assertEquals(22.5431, picked!!.latitude, 1e-6)

        compose.onNodeWithTag("place").performClick()
        compose.onNodeWithTag("city-search").performTextInput("tokyo")
        waitFor("东京")
        compose.onNode(hasText("Asia/Tokyo")).assertExists()
        compose.onNodeWithText("东京").performClick()
        compose.waitUntil(5_000) { picked?.name == "东京" }
        assertEquals("Asia/Tokyo", picked!!.timezone)
    }
}
