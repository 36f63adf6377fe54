/*
 * Hosts the app's root navigation: a NavHost whose "branovio" destination shows the tabbed
 * scaffold and whose "module/{module}" destination shows a divination form above a tab bar. The
 * selected tab lives in BranoVioApp as saveable state, is passed down to BranoVioRootScaffold, and
 * changes come back through its onSelect callback. An attached archive or a positive
 * accountReturnNonce can also force the tab. Both destinations read the one BranoVioViewModel, and
 * the cast view model is stored on the root back-stack entry so it outlives the module screen.
 * Guest-import and error dialogs are drawn over the NavHost from the same UI state.
 */
package com.branovio.xuanji.core.navigation

import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.branovio.xuanji.core.design.MXFont
import com.branovio.xuanji.core.design.MXTheme
import com.branovio.xuanji.core.model.DivinationModule
import com.branovio.xuanji.core.state.AuthenticationStatus
import com.branovio.xuanji.core.state.BranoVioViewModel
import com.branovio.xuanji.features.account.AccountView
import com.branovio.xuanji.features.archive.ArchiveView
import com.branovio.xuanji.features.divination.CastViewModel
import com.branovio.xuanji.features.divination.ModuleFormView
import com.branovio.xuanji.features.library.SutraLibraryView
import com.branovio.xuanji.features.xuanjizi.XuanjiziView

/**
 * Root composable; the tab selection is held here rather than in the scaffold so the module
 * destination's tab bar can change it before popping back.
 */
@Composable
fun BranoVioApp(
    accountReturnNonce: Int = 0,
    vm: BranoVioViewModel = viewModel(),
) {
    val nav = rememberNavController()
    val ui by vm.ui.collectAsStateWithLifecycle()
    var selectedTab by rememberSaveable { mutableStateOf(MXRootTab.XUANJIZI) }
    // Keyed on the archive's localId, so the effect re-runs each time a different archive is
    // attached, but it only switches tabs when one is present; detaching leaves the tab alone.
    LaunchedEffect(ui.attachedArchive?.localId) {
        if (ui.attachedArchive != null) selectedTab = MXRootTab.XUANJIZI
    }
    // Zero is the default and means no return from the account flow; each new positive value
    // re-runs this and selects ACCOUNT, while repeating the same value does not.
    LaunchedEffect(accountReturnNonce) {
        if (accountReturnNonce > 0) selectedTab = MXRootTab.ACCOUNT
    }

    // All transitions are None, so pushing and popping the module form switches instantly.
    NavHost(
        navController = nav,
        startDestination = "branovio",
        modifier = Modifier.background(MXTheme.paperCream),
        enterTransition = { EnterTransition.None },
        exitTransition = { ExitTransition.None },
        popEnterTransition = { EnterTransition.None },
        popExitTransition = { ExitTransition.None },
    ) {
        composable("branovio") {
            BranoVioRootScaffold(nav, vm, selectedTab, accountReturnNonce) { tab -> selectedTab = tab }
        }
        // A missing or unrecognised module argument falls back to ZIWEI instead of failing.
        composable("module/{module}") { entry ->
            val module = DivinationModule.fromRaw(entry.arguments?.getString("module")) ?: DivinationModule.ZIWEI
            // Remembered per entry, so the root entry is looked up once for each module entry
            // rather than on every recomposition.
            val flowOwner = remember(entry) { nav.getBackStackEntry("branovio") }
            // A guest and each signed-in user get different keys, so signing in yields a fresh
            // CastViewModel; for a user with id 42 the scope is "cast:user:42:" followed by the
            // module's raw value.
            val stableKey = when (val user = ui.user) {
                null -> "guest:android"
                else -> "user:${user.id}"
            }
            // Scope the cast view model to the root "branovio" entry, keyed per owner and module.
            val castScope = "cast:$stableKey:${module.raw}"
            // Because the owner is the root entry, the instance survives leaving and re-entering
            // the form, and an instance under an old key stays in the root entry's store until
            // that entry is cleared.
            val castViewModel = viewModel<CastViewModel>(flowOwner, key = castScope)
            Column(Modifier.fillMaxSize()) {
                // Weight 1f gives the form all the height left over after the tab bar is measured.
                Box(Modifier.weight(1f)) {
                    ModuleFormView(
                        module = module,
                        vm = vm,
                        onBack = { nav.popBackStack("branovio", false) },
                        castViewModel = castViewModel,
                    )
                }
                // Selecting a tab here updates the root selection first and then pops back to
                // "branovio". Non-inclusive, so the root entry stays.
                MXFolioTabBar(MXRootTab.DIVINATION, onSelect = { tab ->
                    selectedTab = tab
                    nav.popBackStack("branovio", inclusive = false)
                })
            }
        }
    }
    // Shown while any guest archives await a decision; dismissing counts the same as choosing to
    // keep them local, chooseGuestImport(false).
    if (ui.guestImportCount > 0) {
        AlertDialog(
            onDismissRequest = { vm.chooseGuestImport(false) },
            confirmButton = {
                TextButton(onClick = { vm.chooseGuestImport(true) }) { }
            },
            dismissButton = {
                TextButton(onClick = { vm.chooseGuestImport(false) }) { }
            },
            title = { },
            text = {
                Text(
                    "本机有 ${ui.guestImportCount} 份游客档案。归入后将上传到 ${ui.user?.email}；保留本机则不会上传。"
                )
            },
        )
    }
    // Errors are not shown while authentication is still being checked, nor on the account tab.
    if (ui.lastError != null && ui.authenticationStatus != AuthenticationStatus.CHECKING && selectedTab != MXRootTab.ACCOUNT) {
        // Remembered per view model so both dialog callbacks share one clear-error callable.
        val clearError = remember(vm) { BranoVioAppClearErrorReference(vm) }
        AlertDialog(
            onDismissRequest = { clearError() },
            confirmButton = {
                TextButton(onClick = { clearError() }) { }
            },
            title = { },
            text = { Text(ui.lastError ?: "操作未完成，请稍后重试", style = MXFont.body()) },
        )
    }
}

/**
 * Draws the active tab's screen and the tab bar, and tracks whether the account tab is in its
 * authentication flow so the bar can be hidden.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun BranoVioRootScaffold(
    nav: NavHostController,
    vm: BranoVioViewModel,
    selected: MXRootTab,
    accountReturnNonce: Int = 0,
    onSelect: (MXRootTab) -> Unit,
) {
    // Each tab's saveable state is keyed by the tab name, so switching away and back restores it.
    val tabState = rememberSaveableStateHolder()
    // Plain remember: composer focus is not kept across recreation and simply starts false.
    var composerFocused by remember { mutableStateOf(false) }
    // Whether the account tab was opened to authenticate; kept across recreation.
    var accountAuthRequested by rememberSaveable { mutableStateOf(false) }
    // Set only by AccountView through onAuthenticationStepVisibilityChange.
    var accountAuthVisible by remember { mutableStateOf(false) }
    // Returning with a positive nonce also asks AccountView to resume authentication.
    LaunchedEffect(accountReturnNonce) {
        if (accountReturnNonce > 0) accountAuthRequested = true
    }
    Box(Modifier.fillMaxSize().background(MXTheme.paperCream)) {
        if (selected == MXRootTab.DIVINATION) {
            DivinationHallBackdrop(Modifier.matchParentSize())
        }
        Column(Modifier.fillMaxSize()) {
            // The divination tab skips status-bar padding so its content and backdrop extend under
            // the status bar.
            Box(Modifier.weight(1f).then(if (selected == MXRootTab.DIVINATION) Modifier else Modifier.statusBarsPadding())) {
                tabState.SaveableStateProvider(selected.name) {
                    when (selected) {
                        MXRootTab.XUANJIZI -> XuanjiziView(
                            vm,
                            {
                                accountAuthRequested = true
                                onSelect(MXRootTab.ACCOUNT)
                            },
                            { module ->
                                if (nav.currentDestination?.route == "branovio") {
                                    // Only navigates from the root route, so a second tap while
                                    // the form is already open does nothing; launchSingleTop stops
                                    // a duplicate entry on top.
                                    nav.navigate("module/${module.raw}") {
                                        launchSingleTop = true
                                    }
                                }
                            },
                            onComposerFocusChange = { focused -> composerFocused = focused },
                        )
                        // Same guard and single-top rule as the Xuanjizi module callback.
                        MXRootTab.DIVINATION -> ModulesView({ module ->
                            if (nav.currentDestination?.route == "branovio") {
                                nav.navigate("module/${module.raw}") { launchSingleTop = true }
                            }
                        })
                        MXRootTab.LIBRARY -> SutraLibraryView()
                        // Picking an archive attaches it and returns to XUANJIZI; the root effect
                        // on attachedArchive would also switch there.
                        MXRootTab.ARCHIVE -> ArchiveView(vm, { archive ->
                            vm.attachArchive(archive)
                            onSelect(MXRootTab.XUANJIZI)
                        }, onRequestAccount = {
                            accountAuthRequested = true
                            onSelect(MXRootTab.ACCOUNT)
                        })
                        // accountAuthRequested is passed in as resumeAuthentication and cleared
                        // once AccountView consumes it or completes, which also lets the tab bar
                        // reappear.
                        MXRootTab.ACCOUNT -> AccountView(
                            vm = vm,
                            onComplete = {
                                accountAuthRequested = false
                                onSelect(MXRootTab.XUANJIZI)
                            },
                            resumeAuthentication = accountAuthRequested,
                            onAuthenticationResumeConsumed = { accountAuthRequested = false },
                            openArchivesAfterAuthentication = { onSelect(MXRootTab.ARCHIVE) },
                            onAuthenticationStepVisibilityChange = { accountAuthVisible = it },
                        )
                    }
                }
            }
            // Hide the tab bar while the account authentication flow is requested or visible.
            if (!(selected == MXRootTab.ACCOUNT && (accountAuthRequested || accountAuthVisible))) {
                // Hide the tab bar while the Xuanjizi composer is focused and the keyboard is up.
                val showTabBar = if (selected == MXRootTab.XUANJIZI && composerFocused) !WindowInsets.isImeVisible else true
                // Off the account authentication case, the bar shows unless the Xuanjizi composer
                // is focused with the keyboard open.
                if (showTabBar) {
                    MXFolioTabBar(selected, onSelect)
                }
            }
        }
    }
}
