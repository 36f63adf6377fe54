package com.branovio.xuanji.app

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import com.branovio.xuanji.AppTestRunner
import com.branovio.xuanji.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric

/** moxuan://login, the link a password reset returns through, at start and while the app runs. */
@RunWith(AppTestRunner::class)
class DeepLinkTest {
    /**
     * An empty rule, because Robolectric builds each activity here and the rule only queries the
     * compose content on screen.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    private val link = Intent(Intent.ACTION_VIEW, Uri.parse("moxuan://login"))

    @Test
    fun theLoginLinkOpensTheAccountTabForSignInAtStartAndWhileRunning() {
        val atStart = Robolectric.buildActivity(MainActivity::class.java, link).setup()
        rule.waitForIdle()
        // The account tab's sign-in flow is shown, without the tab bar.
        rule.onNodeWithTag("root-tab-bar").assertDoesNotExist()
        // Torn down before the second activity is built, so the queries that follow see only that
        // activity's screen.
        atStart.pause().stop().destroy()

        val running = Robolectric.buildActivity(MainActivity::class.java).setup()
        rule.waitForIdle()
        rule.onNode(isSelectable() and hasText("玄机子")).assertIsSelected()
        running.newIntent(link)
        rule.waitForIdle()
        rule.onNodeWithTag("root-tab-bar").assertDoesNotExist()
        running.pause().stop().destroy()
    }
}
