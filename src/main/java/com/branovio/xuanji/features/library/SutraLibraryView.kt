/*
 * Builds the library screen. It loads the catalog off the main thread, then shows an optional
 * daily quote, a search field, and either search results or a category shelf with that category's
 * books. Catalog loading moves through Loading, Ready and Failed, driven by a reload counter, and
 * the daily quote is fetched once the catalog is ready. While the query is non-blank, the
 * SutraSearchController state flow decides what the lower area shows. Tapping a quote, hit or book
 * sets a ReaderTarget, which replaces the whole list with SutraReaderView until its back callback
 * clears the target.
 */
package com.branovio.xuanji.features.library

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.branovio.xuanji.core.design.MXFont
import com.branovio.xuanji.core.design.MXTheme
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 藏经阁：每日一句、检索、书架与书目；点开书目进入阅读。 */
@Composable
fun SutraLibraryView() {
    val context = LocalContext.current
    // Bumping this counter restarts the catalog effect keyed on it, which is how the Failed button
    // retries.
    var reload by remember { mutableIntStateOf(0) }
    var loadState by remember { mutableStateOf<CatalogLoadState>(CatalogLoadState.Loading) }
    LaunchedEffect(reload) {
        // Resetting to Loading first makes a retry show the spinner instead of leaving the reload
        // button up.
        loadState = CatalogLoadState.Loading
        loadState = try {
            CatalogLoadState.Ready(withContext(Dispatchers.IO) { SutraLibraryService.loadCatalog(context) })
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (e: Exception) {
            CatalogLoadState.Failed
        }
    }
    var quote by remember { mutableStateOf<SutraLibraryService.SearchResult?>(null) }
    // The key is a Boolean, so the quote is fetched again only when readiness flips. A reload
    // passes through Loading (false) before returning to Ready (true), so it fetches the quote
    // again.
    LaunchedEffect(loadState is CatalogLoadState.Ready) {
        if (loadState is CatalogLoadState.Ready) {
            // Any failure yields null, which removes the quote item from the list.
            quote = runCatching { withContext(Dispatchers.IO) { fetchDailyQuote(context) } }.getOrNull()
        }
    }
    // Search runs off the main thread; the controller debounces and drops superseded answers.
    val scope = rememberCoroutineScope()
    // The controller is rebuilt only if the scope changes. Its search function runs searchSutras
    // on the IO dispatcher.
    val search = remember(scope) {
        SutraSearchController(scope) { query -> withContext(Dispatchers.IO) { searchSutras(context, query) } }
    }
    // This state alone chooses between the loading, error, empty and hit rows below.
    val searchState by search.state.collectAsState()
    var query by rememberSaveable { mutableStateOf("") }
    var selected by rememberSaveable { mutableStateOf<String?>(null) }
    // The target is kept with plain remember, so an open book is not restored after the activity
    // is recreated, unlike the query and the selected category.
    var target by remember { mutableStateOf<ReaderTarget?>(null) }
    val shelfState = rememberLazyListState()

    // While a book is open, nothing below is composed. shelfState is remembered above this return,
    // so the shelf keeps its list state when the reader closes.
    target?.let { opened ->
        SutraReaderView(target = opened, onBack = { target = null })
        return
    }

    LazyColumn(
        Modifier
            .fillMaxSize()
            .background(MXTheme.paperCream)
            .testTag("sutra-library"),
    ) {
        // The quote item appears only after a successful fetch. Tapping it opens the reader at the
        // quote's section and paragraph.
        quote?.let { daily ->
            item(key = "daily-quote") {
                Column(
                    Modifier
                        .fillMaxWidth()
                        .clickable { target = ReaderTarget(daily.book, daily.section.id, daily.paragraphIndex) }
                        .padding(horizontal = 20.dp, vertical = 16.dp)
                        .testTag("sutra-daily-quote"),
                ) {
                    Text(daily.snippet, style = MXFont.body(16), color = MXTheme.inkBlack)
                    Text(
                        "《${daily.book.title}》${daily.section.heading}",
                        style = MXFont.caption(12),
                        color = MXTheme.textMuted,
                    )
                }
            }
        }
        // Each keystroke updates the saved query and submits it to the controller, which debounces
        // the submissions.
        item(key = "search-field") {
            OutlinedTextField(
                value = query,
                onValueChange = {
                    query = it
                    search.submit(it)
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp, vertical = 8.dp)
                    .testTag("sutra-search-field"),
                singleLine = true,
                textStyle = MXFont.body(15),
                trailingIcon = if (query.isEmpty()) null else {
                    {
                        // Clearing empties the query and cancels any pending search. The blank
                        // query then switches the list back to the catalog.
                        IconButton(
                            onClick = {
                                query = ""
                                search.cancel()
                            },
                            content = ComposableSingletonsSutraLibraryViewKt.clearSearchIcon,
                        )
                    }
                },
            )
        }
        // A whitespace-only query counts as blank and still shows the catalog, even though it was
        // submitted to the controller.
        if (query.isNotBlank()) {
            when {
                // Branch order matters: loading wins over error, and error wins over empty
                // results, so a loading state hides any earlier hits.
                searchState.loading -> item(content = ComposableSingletonsSutraLibraryViewKt.searchLoadingItem)
                searchState.error != null -> item {
                    Column(Modifier.padding(horizontal = 20.dp)) {
                        Text(searchState.error.orEmpty(), style = MXFont.body(14), color = MXTheme.textSecondary)
                        TextButton(onClick = search::retry, content = ComposableSingletonsSutraLibraryViewKt.retrySearchLabel)
                    }
                }
                searchState.results.isEmpty() -> item(content = ComposableSingletonsSutraLibraryViewKt.noResultsItem)
                else -> items(searchState.results, key = { "${it.book.id}:${it.section.id}" }) { hit ->
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .clickable { target = ReaderTarget(hit.book, hit.section.id, hit.paragraphIndex) }
                            .padding(horizontal = 20.dp, vertical = 10.dp)
                            .testTag("sutra-search-hit-${hit.section.id}"),
                    ) {
                        Text("《${hit.book.title}》${hit.section.heading}", style = MXFont.heading(15), color = MXTheme.inkBlack)
                        Text(hit.snippet, style = MXFont.body(13), color = MXTheme.textSecondary)
                    }
                }
            }
            // This return skips the catalog rows below while a search is shown.
            return@LazyColumn
        }
        // Binding loadState to a local val lets the Ready branch read its catalog through a smart
        // cast.
        when (val state = loadState) {
            CatalogLoadState.Loading -> item { CircularProgressIndicator(Modifier.padding(20.dp), color = MXTheme.cinnabar) }
            CatalogLoadState.Failed -> item {
                TextButton(onClick = { reload += 1 }, modifier = Modifier.padding(horizontal = 20.dp), content = ComposableSingletonsSutraLibraryViewKt.reloadLabel)
            }
            is CatalogLoadState.Ready -> {
                // The grouping yields per-key counts for the shelf and per-key book lists keyed by
                // the same strings used as categories. The fold appends each book, so each list
                // keeps catalog order.
                val grouping = CatalogBookGrouping(state.catalog.books)
                val counts = grouping.eachCount()
                val shelves = grouping.fold(emptyList<SutraLibraryService.CatalogBook>()) { books, book -> books + book }
                // With no choice yet, the first category is shown. With no categories at all,
                // orEmpty still gives a non-null key, so the lookup below needs no null branch.
                val category = selected ?: state.catalog.categories.firstOrNull().orEmpty()
                item(key = "shelf") {
                    SutraShelf(
                        categories = state.catalog.categories,
                        selected = category,
                        counts = counts,
                        state = shelfState,
                        onSelect = { selected = it },
                    )
                }
                // A category with no books in shelves renders no book rows.
                items(shelves[category].orEmpty(), key = { it.id }) { book ->
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .clickable { target = ReaderTarget(book) }
                            .padding(horizontal = 20.dp, vertical = 12.dp)
                            .testTag("sutra-book-${book.id}"),
                    ) {
                        // The cover title is preferred over the title, and the author line is left
                        // out when the author is null.
                        Text(book.coverTitle ?: book.title, style = MXFont.heading(16), color = MXTheme.inkBlack)
                        book.author?.let { Text(it, style = MXFont.caption(12), color = MXTheme.textMuted) }
                    }
                }
            }
        }
    }
}
