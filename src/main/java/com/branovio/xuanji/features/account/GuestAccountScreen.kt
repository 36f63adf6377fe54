/*
 * Renders the guest account page: a heading and welcome text, login and register buttons, and a
 * list of navigation rows, all in one scrolling lazy column inside the paper scene. The page holds
 * no state of its own and only forwards taps to the callbacks it is given. Legal rows pass a
 * string key to onLegal, and the caller decides what each key opens. Test tags mark the screen and
 * both buttons so UI tests can find them.
 */
package com.branovio.xuanji.features.account

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.branovio.xuanji.core.design.MXTheme

/** 游客态账户页：登录、注册、本机档案与说明入口。 */
@Composable
fun GuestAccountScreen(
    login: () -> Unit,
    register: () -> Unit,
    onArchives: () -> Unit,
    onLegal: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The screen-level tag lets tests confirm that the guest branch is the one shown.
    AccountPaperScene(modifier = modifier.testTag("guest-account-screen")) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(horizontal = 24.dp, vertical = 20.dp),
        ) {
            // The heading is a fixed serif string with top padding to clear the top of the scene.
            item {
                Text(
                    "周若溪",
                    color = MXTheme.inkBlack,
                    fontFamily = FontFamily.Serif,
                    fontSize = 22.sp,
                    modifier = Modifier.padding(top = 18.dp),
                )
            }
            // The subtitle uses reduced ink alpha and a tall line height to set it apart from the
            // heading.
            item {
                Text(
                    "周若溪希望你喜欢这个记事本，后续我们可为您提供更优质的服务。",
                    color = MXTheme.inkBlack.copy(alpha = 0.58f),
                    fontFamily = FontFamily.Serif,
                    fontSize = 14.sp,
                    lineHeight = 30.sp,
                    modifier = Modifier.padding(top = 18.dp),
                )
            }
            // loading is always false here, because opening login only switches screens and waits
            // on nothing.
            item {
                InkPrimaryButton(
                    title = "登录",
                    loading = false,
                    modifier = Modifier.testTag("account-open-login"),
                    action = login,
                )
            }
            // The outlined style keeps register secondary to login. The 48dp minimum height keeps
            // the touch target usable.
            item {
                OutlinedButton(
                    onClick = register,
                    modifier = Modifier.fillMaxWidth().padding(top = 12.dp).heightIn(min = 48.dp).testTag("account-open-register"),
                    shape = RoundedCornerShape(6.dp),
                    colors = ButtonDefaults.outlinedButtonColors(
                        contentColor = MXTheme.inkBlack,
                    ),
                ) { Text("注册", fontFamily = FontFamily.Serif) }
            }
            // The spacer shares an item with the archive row, so the gap scrolls together with the
            // row it separates.
            item {
                Spacer(Modifier.height(28.dp))
                AccountNavigationRow("本机档案", action = onArchives)
            }
            // "terms" and "privacy" are the keys the caller maps to legal documents.
            item { AccountNavigationRow("用户协议") { onLegal("terms") } }
            item { AccountNavigationRow("隐私政策") { onLegal("privacy") } }
            // "support" goes through onLegal as well. The last row turns off its bottom rule so no
            // line trails the list.
            item { AccountNavigationRow("帮助与反馈", bottomRule = false) { onLegal("support") } }
        }
    }
}
