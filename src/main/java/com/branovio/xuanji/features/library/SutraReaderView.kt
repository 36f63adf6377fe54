/*
 * Shows a book one ReaderPage at a time, with a header of back, chapter and font controls, a
 * paragraph list, and previous and next buttons. Pages load off the main thread once per book and
 * retry attempt. The start page and scroll offset come from the target, else from the saved
 * position, else from the first readable section. While a page is shown, each change of the first
 * visible item writes the position back to preferences. Font step is read from and written to
 * preferences as a flow. Every navigation sets pageIndex and then scrolls the shared list state to
 * the top.
 */
package com.branovio.xuanji.features.library

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.branovio.xuanji.core.app.AppGraph
import com.branovio.xuanji.core.design.MXFont
import com.branovio.xuanji.core.design.MXTheme
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 阅读页：按 readerPages 分页，篇目与字号在抽屉里；阅读位置与字号存入 PreferenceStore。 */
@Composable
internal fun SutraReaderView(target: ReaderTarget, onBack: () -> Unit) {
    val context = LocalContext.current
    val preferences = AppGraph.preferences
    val book = target.book
    val scope = rememberCoroutineScope()
    // The retry button bumps this counter, which restarts the load effect.
    var attempt by remember { mutableIntStateOf(0) }
    // Keyed on book.id, so opening another book drops the old pages.
    var pages by remember(book.id) { mutableStateOf<List<SutraLibraryService.ReaderPage>?>(null) }
    // Not keyed on the book, and cleared at the start of each load instead.
    var failed by remember { mutableStateOf(false) }
    // -1 means no page is chosen yet. It keeps page null and disables both page buttons.
    var pageIndex by remember(book.id) { mutableIntStateOf(-1) }
    var drawer by remember { mutableStateOf<ReaderDrawer?>(null) }
    // Step 2 is shown until preferences emit a value.
    val fontStep by preferences.fontStep().collectAsState(initial = 2)
    val listState = rememberLazyListState()

    LaunchedEffect(book.id, attempt) {
        // Clearing the flag first hides the retry button during the new attempt. Page stays null
        // for a fresh book, so the area is blank while loading.
        failed = false
        try {
            val loaded = withContext(Dispatchers.IO) { SutraLibraryService.readerPages(context, book) }
            // A search hit or the daily quote names its section and paragraph; otherwise the saved
            // position, else the book's first readable section.
            val sectionId = target.sectionId
                ?: preferences.readerSection(book.id).first()
                ?: withContext(Dispatchers.IO) { SutraLibraryService.firstReadableSection(context, book) }?.id
            // The target's paragraph, defaulting to 0, is used only when the target names a
            // section; otherwise the saved paragraph is used.
            val paragraph = if (target.sectionId != null) target.paragraph ?: 0 else preferences.readerParagraph(book.id).first()
            // Prefers the page of the section whose paragraph range holds the paragraph. A page
            // starting at 10 with 5 paragraphs covers 10 to 14, so paragraph 12 picks it.
            // Otherwise the section's first page is used, and if the section has no page, index 0.
            val start = loaded.indexOfFirst { it.sourceSectionId == sectionId && paragraph - it.sourceParagraphStart in it.paragraphs.indices }
                .takeIf { it >= 0 } ?: loaded.indexOfFirst { it.sourceSectionId == sectionId }.coerceAtLeast(0)
            pages = loaded
            // An offset of 0 maps to item 0, so landing on a page's first paragraph also shows its
            // title. Paragraph 12 on a page starting at 10 scrolls to item 3.
            pageIndex = start
            // Item 0 is the page title, so paragraph n of the page is item n + 1.
            loaded.getOrNull(start)?.let { listState.scrollToItem((paragraph - it.sourceParagraphStart).takeIf { n -> n > 0 }?.plus(1) ?: 0) }
        } catch (cancelled: CancellationException) {
            // Rethrown so that a book change or leaving the screen cancels quietly instead of
            // showing the retry button.
            throw cancelled
        } catch (e: Exception) {
            // Any other error, including one from reading preferences, shows the retry button.
            // Pages already loaded for this book stay in place.
            failed = true
        }
    }
    // Null while loading, after a failed first load, or while pageIndex is out of range.
    val page = pages?.getOrNull(pageIndex)
    // The first visible paragraph of the page is the reading position.
    LaunchedEffect(page?.id, listState.firstVisibleItemIndex) {
        if (page != null) {
            // This is the inverse of the start scroll. First visible items 0 (the title) and 1
            // both save sourceParagraphStart, and item 4 saves start + 3.
            preferences.saveReaderPosition(book.id, page.sourceSectionId, page.sourceParagraphStart + (listState.firstVisibleItemIndex - 1).coerceAtLeast(0))
        }
    }
    // Back first closes an open drawer and leaves the reader only when no drawer is open.
    BackHandler { if (drawer != null) drawer = null else onBack() }

    Column(
        Modifier
            .fillMaxSize()
            .background(MXTheme.paperCream)
            .testTag("sutra-reader"),
    ) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack, modifier = Modifier.testTag("sutra-reader-back"), content = ComposableSingletonsSutraReaderViewKt.backIcon)
            Text(book.title, Modifier.weight(1f), style = MXFont.heading(17), color = MXTheme.inkBlack)
            TextButton(onClick = { drawer = ReaderDrawer.Chapters }, modifier = Modifier.testTag("sutra-reader-chapters")) {
                Text("篇目", color = MXTheme.inkBlack)
            }
            TextButton(onClick = { drawer = ReaderDrawer.Typography }, modifier = Modifier.testTag("sutra-reader-typography")) {
                Text("字号", color = MXTheme.inkBlack)
            }
        }
        Box(Modifier.weight(1f)) {
            when {
                // Failure takes precedence over any loaded page.
                failed -> TextButton(
                    onClick = { attempt += 1 },
                    modifier = Modifier.align(Alignment.Center),
                    content = ComposableSingletonsSutraReaderViewKt.retryLabel,
                )
                // No spinner is drawn while pages are loading.
                page == null -> Unit
                else -> LazyColumn(
                    Modifier.fillMaxSize().padding(horizontal = 24.dp).testTag("sutra-reader-page"),
                    state = listState,
                ) {
                    item(key = "title") {
                        Text(page.title, Modifier.padding(vertical = 12.dp), style = MXFont.title(20), color = MXTheme.inkBlack)
                    }
                    // An empty section still gets a placeholder row under its title.
                    if (page.paragraphs.isEmpty()) item(content = ComposableSingletonsSutraReaderViewKt.emptySectionItem)
                    // Text size is 14 + 2 × step with a line height of 1.8 times that, so step 2
                    // gives 18sp text on 32.4sp lines.
                    itemsIndexed(page.paragraphs) { _, paragraph ->
                        Text(
                            paragraph,
                            Modifier.padding(vertical = 6.dp),
                            style = MXFont.body(14 + fontStep * 2).copy(lineHeight = ((14 + fontStep * 2) * 1.8).sp),
                            color = MXTheme.inkBlack,
                        )
                    }
                }
            }
            // Drawn after the page inside the same Box, so the drawer overlays the text.
            when (drawer) {
                ReaderDrawer.Chapters -> LazyColumn(
                    Modifier.fillMaxSize().background(MXTheme.paperWarm).padding(20.dp).testTag("sutra-reader-drawer"),
                ) {
                    // Lists the book's sections rather than the loaded pages, so a section with no
                    // page still appears.
                    itemsIndexed(book.sections) { _, section ->
                        Text(
                            section.heading,
                            Modifier
                                .fillMaxWidth()
                                .clickable {
                                    // Jumps to the section's first page. A section with no page
                                    // leaves pageIndex unchanged, but the list still scrolls to
                                    // the top and the drawer still closes.
                                    pages?.indexOfFirst { it.sourceSectionId == section.id }?.takeIf { it >= 0 }?.let { pageIndex = it }
                                    scope.launch { listState.scrollToItem(0) }
                                    drawer = null
                                }
                                .padding(vertical = 10.dp),
                            style = MXFont.body(16),
                            color = if (section.id == page?.sourceSectionId) MXTheme.cinnabar else MXTheme.inkBlack,
                        )
                    }
                }
                ReaderDrawer.Typography -> Column(
                    Modifier.fillMaxWidth().background(MXTheme.paperWarm).padding(20.dp).testTag("sutra-reader-drawer"),
                ) {
                    Row(content = ComposableSingletonsSutraReaderViewKt.songtiTab)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Each button writes step ± 1 to preferences. The number shown changes
                        // only when the flow emits the new value.
                        TextButton(onClick = { scope.launch { preferences.saveFontStep(fontStep - 1) } }, modifier = Modifier.testTag("sutra-font-smaller")) {
                            Text("A-", color = MXTheme.inkBlack)
                        }
                        Text("$fontStep", Modifier.testTag("sutra-font-step"), style = MXFont.body(16), color = MXTheme.inkBlack)
                        TextButton(onClick = { scope.launch { preferences.saveFontStep(fontStep + 1) } }, modifier = Modifier.testTag("sutra-font-larger")) {
                            Text("A+", color = MXTheme.inkBlack)
                        }
                    }
                }
                null -> Unit
            }
        }
        // Zero until pages load, and the progress text stays empty while it is zero.
        val total = pages?.size ?: 0
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            // Also disabled while pageIndex is -1.
            TextButton(
                onClick = {
                    pageIndex -= 1
                    scope.launch { listState.scrollToItem(0) }
                },
                enabled = pageIndex > 0,
                modifier = Modifier.testTag("sutra-reader-previous"),
            ) { Text("上一页") }
            Text(
                if (total == 0) "" else "${pageIndex + 1} / $total",
                Modifier.weight(1f).testTag("sutra-reader-progress"),
                style = MXFont.caption(12),
                color = MXTheme.textMuted,
            )
            // With 5 pages, Next is enabled on indexes 0 to 3. With 0 or 1 pages, the range is
            // empty and Next stays disabled.
            TextButton(
                onClick = {
                    pageIndex += 1
                    scope.launch { listState.scrollToItem(0) }
                },
                enabled = pageIndex in 0 until total - 1,
                modifier = Modifier.testTag("sutra-reader-next"),
            ) { Text("下一页") }
        }
    }
}
