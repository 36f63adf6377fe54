/*
 * Compose UI test of DateTimeSelectionRow's dialog. Starting from a March 1990 draft, it moves one
 * month on and picks day 15. It then enters hour 25, which is refused, before accepting 21 and a
 * one-digit minute. The draft lives in mutableStateOf, so the row recomposes with each value the
 * callback hands back.
 */
package com.branovio.xuanji.divination

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.branovio.xuanji.features.divination.DateTimeDraft
import com.branovio.xuanji.features.divination.DateTimeSelectionRow
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import com.branovio.xuanji.AppTestRunner

@RunWith(AppTestRunner::class)
class DateTimeSelectionTest {
    @get:Rule val compose = createComposeRule()

    @Test
    fun picksADayOfTheNextMonthAndATime() {
        var draft by mutableStateOf(DateTimeDraft("1990-03-07", "08:30"))
        compose.setContent { DateTimeSelectionRow("出生时间", draft, "Asia/Shanghai", tag = "t") { draft = it } }
        compose.onNodeWithText("1990-03-07 08:30").performClick()
        compose.onNodeWithText("1990年3月").assertExists()
        compose.onNodeWithContentDescription("下个月").performClick()
        compose.onNodeWithTag("t-day-15").performClick()
        // Hour 25 is out of range, so done stays disabled until a valid hour replaces it.
        compose.onNodeWithTag("t-hour").performTextReplacement("25")
        compose.onNodeWithTag("t-done").assertIsNotEnabled()
        compose.onNodeWithTag("t-hour").performTextReplacement("21")
        // Minute 5 comes back padded to 05, as the expected draft and completedValue, with its
        // added :00 seconds, show.
        compose.onNodeWithTag("t-minute").performTextReplacement("5")
        compose.onNodeWithTag("t-done").performClick()
        assertEquals(DateTimeDraft("1990-04-15", "21:05"), draft)
        assertEquals("1990-04-15T21:05:00", draft.completedValue)
        compose.onNodeWithText("1990-04-15 21:05").assertExists()
    }
}
