/*
 * Hosts the whole Compose UI in one activity and turns login deep links into a counter that the UI
 * observes. The counter is Compose state, so raising it in onCreate or onNewIntent recomposes
 * BranoVioApp with the new value. The launch intent is checked before setContent, so a start from
 * such a link already hands over a nonzero value.
 */
package com.branovio.xuanji

import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.toArgb
import com.branovio.xuanji.core.design.BranoVioTheme
import com.branovio.xuanji.core.design.MXTheme
import com.branovio.xuanji.core.navigation.BranoVioApp

class MainActivity : ComponentActivity() {
    /**
     * Bumped once per login deep link. A new value is passed to BranoVioApp even when the same link
     * arrives twice, so it can react every time.
     */
    private var accountReturnNonce by mutableIntStateOf(0)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only the intent that created the activity is checked here; links that arrive while it is
        // alive come through onNewIntent.
        if (intent?.isAccountReturn() == true) accountReturnNonce += 1
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.light(
                scrim = Color.TRANSPARENT,
                darkScrim = Color.TRANSPARENT,
            ),
            navigationBarStyle = SystemBarStyle.light(MXTheme.paperCream.toArgb(), MXTheme.paperCream.toArgb()),
        )
        // Stops the system from drawing its own contrast scrim over the cream navigation bar; the
        // property exists only from API 29 (Q).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) window.isNavigationBarContrastEnforced = false
        setContent { BranoVioTheme { BranoVioApp(accountReturnNonce) } }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent, so later reads of intent see this link rather than the
        // launch one.
        setIntent(intent)
        if (intent.isAccountReturn()) accountReturnNonce += 1
    }

    private fun Intent.isAccountReturn(): Boolean = data?.scheme == "moxuan" && data?.host == "login"
}
