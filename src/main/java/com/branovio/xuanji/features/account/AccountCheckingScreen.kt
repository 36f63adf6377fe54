/*
 * Draws the account-restore status as a centered column laid over a faded artwork scene. The
 * nullable message switches the column between a running state and a failed state. The caller owns
 * that state and both actions: the screen only renders text and forwards button taps to the
 * supplied lambdas.
 */
package com.branovio.xuanji.features.account

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.branovio.xuanji.R
import com.branovio.xuanji.core.design.MXFont
import com.branovio.xuanji.core.design.MXTheme

// Shown while the account is being restored; a null message means the check is still running,
// otherwise the message explains why restoring failed.
@Composable
internal fun AccountCheckingScreen(
    message: String?,
    onRetry: () -> Unit,
    onGuest: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The caller's modifier goes to the scene rather than to the column, and the column is passed
    // as the scene's content.
    AccountPaperScene(
        artwork = R.drawable.inkscenelogin,
        modifier = modifier,
        artworkAlpha = .38f
    ) {
        Column(
            modifier = Modifier.fillMaxSize().padding(horizontal = 30.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // With no spinner in the failed state, the heading's top padding alone keeps its gap
            // from the top of the group.
            if (message == null) CircularProgressIndicator(color = MXTheme.mineralInk)
            Text(
                if (message == null) "正在恢复账号" else "暂未恢复账号",
                modifier = Modifier.padding(top = 18.dp),
                style = MXFont.heading(19)
            )
            // This reassurance line is shown in both states.
            Text(
                "网络暂不可用时，登录凭证会安全保留。",
                modifier = Modifier.padding(top = 8.dp),
                style = MXFont.body(14),
                color = MXTheme.textSecondary
            )
            // The failure reason sits under the shared line, in the error-toned cinnabar colour.
            if (message != null) Text(
                message,
                modifier = Modifier.padding(top = 8.dp),
                style = MXFont.body(14),
                color = MXTheme.cinnabar
            )
            // Both actions are shown even while the check runs, so the user can retry or skip at
            // any time.
            OutlinedButton(onRetry, Modifier.fillMaxWidth().padding(top = 18.dp)) { Text("重新连接") }
            TextButton(onGuest) { Text("不同步，直接记录") }
        }
    }
}
