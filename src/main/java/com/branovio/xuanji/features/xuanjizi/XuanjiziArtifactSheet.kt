/*
 * Shows a near-full-height bottom dialog that loads linked artifacts by id and renders each one's
 * board and markdown report. XuanjiziArtifactSheet owns the state: a LaunchedEffect fetches each
 * distinct id in turn, adds parsed details or friendly error messages, and clears the loading flag
 * when the loop ends. XuanjiziArtifactContent holds no state and draws the header, a progress bar,
 * the details and then the errors. An unauthorized response stops the loop; if the session still
 * matches, it closes the sheet and then calls onUnauthorized.
 */
package com.branovio.xuanji.features.xuanjizi

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.branovio.xuanji.core.app.AppGraph
import com.branovio.xuanji.core.design.MXFont
import com.branovio.xuanji.core.design.MXTheme
import com.branovio.xuanji.core.design.MarkdownText
import com.branovio.xuanji.core.model.FlexValue
import com.branovio.xuanji.core.network.ApiException
import com.branovio.xuanji.features.archive.ArchiveBoard
import com.branovio.xuanji.features.divination.board.ExpandedBoardButton
import java.util.concurrent.CancellationException

@Composable
internal fun XuanjiziArtifactSheet(
    ids: List<String>,
    owner: String,
    token: String,
    onUnauthorized: () -> Unit,
    close: () -> Unit,
) {
    // These three states use the same keys as the LaunchedEffect. A new ids, owner or token
    // therefore resets both lists to empty and loading to true before the new fetch starts.
    var details by remember(ids, owner, token) { mutableStateOf<List<ChatArtifactDetail>>(emptyList()) }
    var errors by remember(ids, owner, token) { mutableStateOf<List<String>>(emptyList()) }
    var loading by remember(ids, owner, token) { mutableStateOf(true) }
    LaunchedEffect(ids, owner, token) {
        try {
            // Duplicate ids are fetched only once. Requests run one after another, so details
            // appear in id order as each request finishes.
            for (id in ids.distinct()) {
                // Stop as soon as the signed-in session is no longer the one this sheet was opened for.
                if (AppGraph.tokenStore.session() != (token to owner)) break
                try {
                    val data = AppGraph.branoVioApi.getData("/divination/artifacts/$id", token)
                    // The session is checked again after the suspending call because it may change
                    // while the request is in flight. The return skips any further ids, but the
                    // finally block still clears loading.
                    if (AppGraph.tokenStore.session() != (token to owner)) return@LaunchedEffect
                    details = details + ChatArtifactDetail.parse(id, owner, data)
                } catch (error: ApiException.Unauthorized) {
                    // Unauthorized is rethrown to the outer handler so the whole loop stops,
                    // instead of being recorded as a message for one id.
                    throw error
                } catch (error: CancellationException) {
                    // Cancellation is rethrown so the effect stops when its keys change or the
                    // dialog leaves composition, rather than turning into an error message.
                    throw error
                } catch (error: Exception) {
                    // Any other failure becomes one readable message, but only while the session
                    // still matches. The loop then goes on to the next id.
                    if (AppGraph.tokenStore.session() == (token to owner)) errors = errors + ApiException.friendly(error)
                }
            }
        } catch (_: ApiException.Unauthorized) {
            // Close and onUnauthorized run only when the failing request still belongs to the
            // current session, so a sheet from an earlier session triggers neither.
            if (AppGraph.tokenStore.session() == (token to owner)) {
                close()
                onUnauthorized()
            }
        } finally {
            // This runs on every exit path: normal completion, the early break, the return and the
            // unauthorized handler.
            loading = false
        }
    }
    Dialog(
        onDismissRequest = close,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        // This is the dimmed backdrop. BottomCenter pins the sheet to the bottom edge.
        Box(
            Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.20f)),
            contentAlignment = Alignment.BottomCenter,
        ) {
            Surface(
                Modifier
                    .fillMaxWidth()
                    .fillMaxHeight(0.95f),
                color = MXTheme.paperCream,
                shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp),
            ) {
                XuanjiziArtifactContent(details, errors, loading, close)
            }
        }
    }
}

@Composable
internal fun XuanjiziArtifactContent(
    details: List<ChatArtifactDetail>,
    errors: List<String>,
    loading: Boolean,
    close: () -> Unit,
) {
    ChatPaper(Modifier.testTag("xuanjizi-artifact-sheet")) {
        Column(
            Modifier
                .fillMaxSize()
                .safeDrawingPadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 78.dp)
                    .padding(horizontal = 18.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    "关联命盘与报告",
                    Modifier.weight(1f),
                    color = MXTheme.inkBlack,
                    style = MXFont.title(24),
                )
                IconButton(close, content = closeIcon)
            }
            // This is a decorative rule. The two weighted lines share the width left after the
            // spacers and icon equally, which keeps the icon centred.
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Box(
                    Modifier
                        .weight(1f)
                        .height(0.6.dp)
                        .background(MXTheme.folioRule),
                )
                Spacer(Modifier.width(12.dp))
                Icon(Icons.Default.AutoAwesome, null, Modifier.size(10.dp), tint = MXTheme.mutedGold)
                Spacer(Modifier.width(12.dp))
                Box(
                    Modifier
                        .weight(1f)
                        .height(0.6.dp)
                        .background(MXTheme.folioRule),
                )
            }

            // The bar stays visible until the whole loop finishes, even after some details are
            // already shown.
            if (loading) {
                LinearProgressIndicator(
                    Modifier.fillMaxWidth(),
                    color = MXTheme.mineralInk,
                    trackColor = Color.Transparent,
                )
            }
            // weight(1f) gives this column only the height left under the header, so long content
            // scrolls instead of pushing the layout past the sheet.
            Column(
                Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 18.dp, vertical = 18.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // The empty notice appears only after loading ends with nothing to show. For
                // example, an empty ids list skips the loop, loading becomes false, and both lists
                // stay empty.
                if (!loading && details.isEmpty() && errors.isEmpty()) {
                    Text(
                        "没有可展示的关联档案。",
                        color = MXTheme.textMuted,
                        style = MXFont.body(14),
                    )
                }
                details.forEach { detail ->
                    Text(detail.title, color = MXTheme.inkBlack, style = MXFont.display(20))
                    detail.module?.let { Text(it.title, color = MXTheme.cinnabar, style = MXFont.body(14)) }
                    // The board is drawn only when both board and module are present. A board
                    // without a module is not drawn, and the placeholder check below does not
                    // count it as missing either.
                    if (detail.board != null && detail.module != null) {
                        // The same wrapped board is passed to both the expand button and the
                        // inline board.
                        val presentation = FlexValue(detail.board)
                        ExpandedBoardButton(detail.module, presentation)
                        ArchiveBoard(detail.module, presentation)
                    }
                    // A report made only of whitespace is treated as absent, so neither the label
                    // nor the markdown appears.
                    if (detail.report.isNotBlank()) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Box(Modifier.size(6.dp).background(MXTheme.cinnabar, CircleShape))
                            Text(
                                "玄机子 · 解盘",
                                Modifier.padding(start = 8.dp),
                                color = MXTheme.inkMedium,
                                style = MXFont.heading(14),
                            )
                        }
                        MarkdownText(
                            detail.report,
                            Modifier.fillMaxWidth(),
                            MXTheme.inkBlack,
                            fontSize = 16f,
                            lineHeight = 25f,
                        )
                    }
                    // The placeholder appears only when there is no board and no usable report, so
                    // each entry shows at least one line under its title.
                    if (detail.board == null && detail.report.isBlank()) {
                        Text(
                            "这份档案暂未包含可展示的盘面或报告。",
                            color = MXTheme.textSecondary,
                            style = MXFont.body(14),
                        )
                    }
                    HorizontalDivider(thickness = 0.6.dp, color = MXTheme.folioRule)
                }
                // Error messages are listed after all the details rather than in id order, in the
                // order the failures happened.
                errors.forEach { message ->
                    Text(
                        message,
                        color = MXTheme.cinnabar,
                        style = MXFont.body(14),
                    )
                }
            }
        }
    }
}
