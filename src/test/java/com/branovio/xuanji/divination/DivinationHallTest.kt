/*
 * Renders ModulesView alone and checks the hall: the title node is shown, each DivinationModule
 * entry's title can be brought on screen, and clicking the qizheng row passes QIZHENG to the
 * callback.
 */
package com.branovio.xuanji.divination

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasTestTag
import com.branovio.xuanji.core.model.DivinationModule
import com.branovio.xuanji.core.navigation.ModulesView
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import com.branovio.xuanji.AppTestRunner

@RunWith(AppTestRunner::class)
class DivinationHallTest {
    @get:Rule val compose = createComposeRule()

    @Test
    fun hallListsTheSevenModulesAndOpensTheChosenOne() {
        // Stays null unless ModulesView calls back, so the last assertion also proves that the
        // click reached the lambda.
        var opened: DivinationModule? = null
        compose.setContent { ModulesView { opened = it } }
        compose.onNodeWithTag("hall-title").assertIsDisplayed()
        DivinationModule.entries.forEach {
            // Each row is scrolled into view first, since assertIsDisplayed fails for a row that
            // lies outside the visible part of the hall.
            compose.onNodeWithTag("modules-hall").performScrollToNode(hasTestTag("module-${it.raw}"))
            compose.onNodeWithText(it.title).assertIsDisplayed()
        }
        compose.onNodeWithTag("module-qizheng").performClick()
        assertEquals(DivinationModule.QIZHENG, opened)
    }
}
