/*
 * Renders the signed-in account page as one scrolling column: a header with avatar, display name,
 * e-mail and an optional deletion notice, an archive summary with its sync split, a set of
 * navigation rows and a sign-out button. All data comes in as parameters, and every tap is passed
 * to a callback supplied by the caller, so the screen keeps no state of its own. While the screen
 * is composed, the system back gesture is routed to onReturnHome.
 */
package com.branovio.xuanji.features.account

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForwardIos
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.branovio.xuanji.core.design.MXFont
import com.branovio.xuanji.core.design.MXTheme
import com.branovio.xuanji.core.storage.ArchiveEntity
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * onPrivacyData defaults to onSecurity, so unless the caller passes its own callback, the recharge
 * row and the privacy row both call onSecurity. A null identity falls back to the default avatar
 * and to a name derived from the e-mail.
 */
@Composable
fun SignedInAccountScreen(
    email: String,
    accountStatus: String,
    archives: List<ArchiveEntity>,
    onReturnHome: () -> Unit,
    onSecurity: () -> Unit,
    onLegal: (String) -> Unit,
    onSignOut: () -> Unit,
    modifier: Modifier = Modifier,
    onOpenArchives: () -> Unit = {},
    onPersonal: () -> Unit = {},
    onPrivacyData: () -> Unit = onSecurity,
    identity: JsonObject? = null,
    onEditIdentity: () -> Unit = {}
) {
    // Only archives whose syncState is exactly "synced" are counted here. Every other value is
    // treated as kept on the device in the summary text below.
    val synced = archives.count { it.syncState == "synced" }
    // BackHandler intercepts the back gesture only while this composable is in composition.
    BackHandler(onBack = onReturnHome)
    AccountPaperScene(modifier = modifier.testTag("signed-in-account-screen")) {
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(24.dp, 20.dp)) {
            item { Text("返回", style = MXFont.body(15)) }

            item {
                Row(
                    Modifier.padding(vertical = 24.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The avatar column and the name row both call onEditIdentity, so tapping
                    // either opens the same editor.
                    Column(Modifier.clickable(onClick = onEditIdentity).testTag("account-edit-avatar"), horizontalAlignment = Alignment.CenterHorizontally) {
                        // Falls back to "ink" when identity is null, the key is absent, or the
                        // value is a JSON null, because contentOrNull yields null for JsonNull.
                        val avatarId = identity?.get("avatar_id")?.jsonPrimitive?.contentOrNull ?: "ink"
                        IdentityAvatar(avatarId, Modifier.size(56.dp))
                        Text("更换头像", color = MXTheme.cinnabar, style = MXFont.body(12), modifier = Modifier.padding(top = 4.dp))
                    }
                    // weight(1f) gives this column whatever width the avatar column leaves in the
                    // row.
                    Column(Modifier.weight(1f).padding(start = 16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Row(
                            Modifier.fillMaxWidth().heightIn(min = 48.dp).clickable(onClick = onEditIdentity).testTag("account-edit-name"),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Falls back to the e-mail's local part, then to a generic name.
                            val displayName = identity?.get("display_name")?.jsonPrimitive?.contentOrNull?.takeIf(String::isNotBlank)
                                ?: email.substringBefore('@').takeIf(String::isNotBlank)
                                ?: "墨玄用户"
                            // Long names are limited to two lines and end in an ellipsis, so the
                            // header stays a fixed shape.
                            Text(displayName, Modifier.weight(1f), color = MXTheme.inkBlack, style = MXFont.title(24), maxLines = 2, overflow = TextOverflow.Ellipsis)
                            Icon(Icons.Default.Edit, "修改昵称", Modifier.padding(start = 8.dp).size(18.dp), tint = MXTheme.textSecondary)
                        }
                        Text(email, color = MXTheme.textSecondary, style = MXFont.body(14))
                        // The notice appears only for the exact status "deleting". Any other
                        // status shows just the e-mail.
                        if (accountStatus == "deleting") {
                            Text("账号清理中，请到隐私与安全查看", color = MXTheme.cinnabar, style = MXFont.body(14))
                        }
                    }
                }
            }

            item {
                Column(
                    Modifier.fillMaxWidth().clickable(onClick = onOpenArchives).padding(vertical = 16.dp).testTag("account-archives"),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("我的档案", Modifier.weight(1f), style = MXFont.heading(18))
                        Text("${archives.size} 份", style = MXFont.body(16))
                        Spacer(Modifier.width(8.dp))
                        Icon(Icons.AutoMirrored.Filled.ArrowForwardIos, null, Modifier.size(16.dp))
                    }
                    // Example: with 5 archives of which 3 are synced, this reads "已同步 3 份 · 2
                    // 份保留在本机". With all 5 synced, the suffix is dropped and it reads "已同步 5 份".
                    // With no archives, the completion hint is shown instead.
                    Text(if (archives.isEmpty()) "完成排盘后，可在档案中查看和解读" else "已同步 ${synced} 份" + if (synced < archives.size) " · ${archives.size - synced} 份保留在本机" else "", color = MXTheme.textSecondary, style = MXFont.body(14), modifier = Modifier.padding(top = 8.dp))
                }
                // The rule sits in the same lazy item as the archive block, so it scrolls together
                // with that block.
                AccountFolioRule()
            }

            item { AccountNavigationRow("本人资料", action = onPersonal) }
            item { AccountNavigationRow("玄墨充值", action = onSecurity) }
            item { AccountNavigationRow("隐私与安全", action = onPrivacyData) }
            // onLegal receives the keys "terms", "privacy" or "support", and the caller decides
            // what page each key opens.
            item { AccountNavigationRow("用户协议", action = { onLegal("terms") }) }
            item { AccountNavigationRow("隐私政策", action = { onLegal("privacy") }) }
            // This last row is the only one that turns off its bottom rule.
            item { AccountNavigationRow("帮助与反馈", bottomRule = false, action = { onLegal("support") }) }
            item {
                // heightIn(min = 48.dp) keeps the sign-out button at least 48 dp tall as a touch
                // target.
                TextButton(onSignOut, Modifier.fillMaxWidth().padding(top = 24.dp).heightIn(min = 48.dp)) { Text("退出登录", style = MXFont.body(15)) }
            }
        }
    }
}
