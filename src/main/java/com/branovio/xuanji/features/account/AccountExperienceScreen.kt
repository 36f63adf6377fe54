/*
 * Builds the signed-in account pages for identity, recharge and feedback inside one scrolling
 * paper scene, with the tab string choosing which page is drawn. AccountExperienceScreen remembers
 * the state of all three pages together and passes those MutableState holders to suspend helpers.
 * The UI launches those helpers on a remembered coroutine scope, the helpers write their results
 * back into the holders, and Compose redraws. Each loader shown here raises busy for its run and
 * lowers it afterwards, and buttons and fields read busy to turn off input meanwhile. Identity and
 * feedback loads start from a LaunchedEffect keyed on tab, while the recharge page reloads on each
 * lifecycle resume.
 */
package com.branovio.xuanji.features.account

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.branovio.xuanji.R
import com.branovio.xuanji.core.design.MXFont
import com.branovio.xuanji.core.design.MXTheme
import com.branovio.xuanji.core.network.text
import com.branovio.xuanji.core.state.BranoVioUiState
import com.branovio.xuanji.core.state.BranoVioViewModel
import java.util.UUID
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

// Avatar ids the identity page offers, each drawn with one of the ink pieces.
private val identityAvatars = listOf(
    "ink" to R.drawable.inkavataraccount,
    "bamboo" to R.drawable.bamboo,
    "water" to R.drawable.inkwater,
    "mountain" to R.drawable.qingyimountain,
)

/**
 * Maps an avatar id to its drawable. Any id not in identityAvatars, such as "cloud" or "", falls
 * back to the ink image. The image is cropped to a circle with a thin folio-rule border.
 */
@Composable
fun IdentityAvatar(avatarId: String, modifier: Modifier = Modifier) {
    Image(
        painterResource(identityAvatars.firstOrNull { it.first == avatarId }?.second ?: R.drawable.inkavataraccount),
        contentDescription = "头像",
        modifier = modifier.clip(CircleShape).border(1.dp, MXTheme.folioRule, CircleShape),
        contentScale = ContentScale.Crop,
    )
}

/** The signed-in pages opened from the account home: "identity", "recharge" or "feedback". */
@Composable
fun AccountExperienceScreen(vm: BranoVioViewModel, tab: String, identity: JsonObject?, onClose: () -> Unit, modifier: Modifier = Modifier) {
    // Collected only while the lifecycle is at least STARTED; the ui state feeds noticeLines and
    // the identity load.
    val ui = vm.ui.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // One busy flag is shared by all three pages, so a load running on one page also disables the
    // controls drawn on another.
    val busy = remember { mutableStateOf(false) }
    // identity
    val initialized = remember { mutableStateOf(false) }
    // Seeded from the identity passed in, so the page shows a name before any load. remember has
    // no key, so a later change to identity does not reseed these values.
    val name = remember { mutableStateOf(identity?.text("display_name").orEmpty()) }
    // A missing or blank avatar_id falls back to "ink", the first avatar.
    val avatar = remember { mutableStateOf(identity?.text("avatar_id")?.ifBlank { null } ?: "ink") }
    // True from the start when an identity was passed in, otherwise false until a load succeeds.
    val identityLoaded = remember { mutableStateOf(identity != null) }
    val identityNotice = remember { mutableStateOf("") }
    // recharge
    val account = remember { mutableStateOf<JsonObject?>(null) }
    val orders = remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    val ordersLoaded = remember { mutableStateOf(false) }
    val orderCheckRequired = remember { mutableStateOf(false) }
    // The default matches the first chip, and only 100, 500 or 1000 can be picked.
    val amount = remember { mutableIntStateOf(100) }
    val activeOrder = remember { mutableStateOf<String?>(null) }
    val paymentUrl = remember { mutableStateOf<String?>(null) }
    val rechargeNotice = remember { mutableStateOf<String?>(null) }
    // feedback
    val requestId = remember { mutableStateOf(UUID.randomUUID().toString()) }
    val category = remember { mutableStateOf("usage") }
    val feedbackMessage = remember { mutableStateOf("") }
    val feedbackNotice = remember { mutableStateOf("") }
    val entries = remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    val more = remember { mutableStateOf(false) }
    // Stays false until a page has arrived, so the empty-list text is not shown while loading.
    val feedbackLoaded = remember { mutableStateOf(false) }
    // Keyed on tab, so a tab change cancels a running load and starts the new tab's load. Recharge
    // has no entry here because it loads through the resume observer below.
    LaunchedEffect(tab) {
        when (tab) {
            "identity" -> identityLoad(vm, busy, initialized, ui, name, avatar, identityLoaded)
            "feedback" -> feedbackReload(vm, busy, entries, more, feedbackLoaded)
        }
    }
    // The recharge page refreshes each time the app comes back, e.g. from the checkout page.
    if (tab == "recharge") DisposableEffect(lifecycleOwner) {
        // The refresh runs on the remembered scope, not the observer, so it outlives removal of
        // the observer and is cancelled only when the screen leaves composition.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) scope.launch {
                rechargeContentObserver(vm, busy, account, orders, ordersLoaded, orderCheckRequired, activeOrder, paymentUrl, rechargeNotice)
            }
        }
        // Lifecycle delivers a new observer the events up to the current state. A recharge page
        // opened while already resumed therefore gets ON_RESUME at once and loads immediately.
        lifecycleOwner.lifecycle.addObserver(observer)
        // The block's last expression is its DisposableEffectResult, which runs when the recharge
        // tab leaves composition or lifecycleOwner changes.
        RechargeContentOnDispose(lifecycleOwner, observer)
    }
    BackHandler(onBack = onClose)
    // The tag carries the tab, for example "account-recharge-screen".
    AccountPaperScene(modifier = modifier.testTag("account-$tab-screen")) {
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(horizontal = 24.dp, vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Any tab other than identity or recharge gets the feedback title, and the else branch
            // below also draws the feedback form for it. The LaunchedEffect, however, loads
            // entries only for "feedback".
            item { AccountPageHeader(when (tab) { "identity" -> "头像与昵称"; "recharge" -> "玄墨充值"; else -> "帮助与反馈" }, "玄", onClose) }
            when (tab) {
                "identity" -> item {
                    Row(Modifier.padding(vertical = 12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        // The selected avatar is drawn at 60dp and the others at 48dp. A tap
                        // changes only local state until the user saves.
                        identityAvatars.forEach { (id, _) ->
                            IdentityAvatar(id, Modifier.size(if (avatar.value == id) 60.dp else 48.dp).clickable(enabled = !busy.value) { avatar.value = id }.testTag("avatar-$id"))
                        }
                    }
                    FolioTextField("昵称", name.value, { name.value = it }, Icons.Default.Edit, enabled = !busy.value)
                    // Enabled once loadIdentity has finished, even when no identity came back, so
                    // save can run with the seeded values.
                    InkPrimaryButton("保存", busy.value, enabled = initialized.value, modifier = Modifier.padding(top = 12.dp).testTag("save-identity")) {
                        scope.launch { identitySave(vm, busy, name, avatar, identityNotice) }
                    }
                    noticeLines(identityNotice.value, ui)
                }
                "recharge" -> rechargeItems(vm, scope, context, busy, account, orders, ordersLoaded, orderCheckRequired, amount, activeOrder, paymentUrl, rechargeNotice, ui)
                else -> {
                    item {
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Selecting a chip changes only the category; the typed message is
                            // kept.
                            listOf("usage" to "使用问题", "bug" to "故障", "suggestion" to "建议").forEach { (value, label) ->
                                FilterChip(category.value == value, { category.value = value }, label = { Text(label, style = MXFont.body(14)) })
                            }
                        }
                        FolioTextField("留言", feedbackMessage.value, { feedbackMessage.value = it }, Icons.Default.Edit, enabled = !busy.value)
                        // Blank or whitespace-only text keeps submit disabled.
                        InkPrimaryButton("提交留言", busy.value, enabled = feedbackMessage.value.isNotBlank(), modifier = Modifier.padding(top = 12.dp).testTag("submit-feedback")) {
                            scope.launch { feedbackSubmit(vm, busy, requestId, category, feedbackMessage, feedbackNotice, entries, more, feedbackLoaded) }
                        }
                        noticeLines(feedbackNotice.value, ui)
                        AccountFolioRule(Modifier.padding(top = 16.dp))
                        Row {
                            AccountSectionTitle("我的留言", Modifier.weight(1f).padding(top = 12.dp))
                            TextButton({ scope.launch { feedbackForceReload(vm, busy, entries, more, feedbackLoaded) } }, enabled = !busy.value) { Text("刷新") }
                        }
                        // Requires a finished load, so "还没有留言" never flashes while a reload is in
                        // progress.
                        if (feedbackLoaded.value && entries.value.isEmpty()) Text("还没有留言", color = MXTheme.textSecondary, style = MXFont.body(14))
                    }
                    // Entries with a blank status show "已提交", and the reply line appears only when
                    // reply is non-blank.
                    items(entries.value) { entry ->
                        DetailRow(entry.text("status").ifBlank { "已提交" }, entry.text("message"))
                        if (entry.text("reply").isNotBlank()) Text("回复：${entry.text("reply")}", color = MXTheme.stoneBlue, style = MXFont.body(14))
                    }
                    // Shown when the last page reported has_more as "true".
                    if (more.value) item { Text("仅显示最近 20 条留言", color = MXTheme.textSecondary, style = MXFont.body(12)) }
                }
            }
        }
    }
}

/**
 * Adds the recharge page to the list: a single item with the balance, amount chips, create,
 * payment link and refresh controls, then one row per order. All the state is owned by
 * AccountExperienceScreen and passed in.
 */
private fun LazyListScope.rechargeItems(
    vm: BranoVioViewModel,
    scope: kotlinx.coroutines.CoroutineScope,
    context: android.content.Context,
    busy: MutableState<Boolean>,
    account: MutableState<JsonObject?>,
    orders: MutableState<List<JsonObject>>,
    ordersLoaded: MutableState<Boolean>,
    orderCheckRequired: MutableState<Boolean>,
    amount: androidx.compose.runtime.MutableIntState,
    activeOrder: MutableState<String?>,
    paymentUrl: MutableState<String?>,
    notice: MutableState<String?>,
    ui: State<BranoVioUiState>,
) {
    item {
        // Before the first account arrives the balance is empty, and DetailRow shows a dash.
        DetailRow("玄墨余额", account.value?.text("balance").orEmpty())
        Row(Modifier.padding(vertical = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            listOf(100, 500, 1000).forEach { value ->
                FilterChip(amount.intValue == value, { amount.intValue = value }, label = { Text("$value 玄墨", style = MXFont.body(14)) })
            }
        }
        // A failed create keeps orderCheckRequired set: the orders are checked before another one.
        InkPrimaryButton("创建订单", busy.value, enabled = !orderCheckRequired.value, modifier = Modifier.testTag("create-recharge")) {
            scope.launch { createRechargeOrder(vm, busy, orderCheckRequired, amount, activeOrder, paymentUrl, notice) }
        }
        // The checkout link shows only while paymentUrl is set, and rechargeContentRefresh clears
        // it once the active order is paid. If no app can open the link, the default failure
        // message goes into notice.
        paymentUrl.value?.let { url ->
            TextButton({ openExternalUrl(context, url) { notice.value = it } }) { Text("前往安全收款页") }
        }
        TextButton({ scope.launch { rechargeRefreshTask(vm, busy, account, orders, ordersLoaded, orderCheckRequired, activeOrder, paymentUrl, notice) } }, enabled = !busy.value) { Text("查询到账") }
        noticeLines(notice.value.orEmpty(), ui)
        AccountFolioRule(Modifier.padding(top = 12.dp))
        AccountSectionTitle("充值订单", Modifier.padding(top = 12.dp))
        // Same rule as the feedback list: the empty text needs a completed orders load.
        if (ordersLoaded.value && orders.value.isEmpty()) Text("暂无订单", color = MXTheme.textSecondary, style = MXFont.body(14))
    }
    items(orders.value) { order ->
        DetailRow("${order.text("xuanmo")} 玄墨", if (order.text("status") == "paid") "已到账" else "待支付")
        if (order.text("status") != "paid") TextButton({ scope.launch { resumeRechargeAction(vm, order, busy, activeOrder, paymentUrl, notice) } }, enabled = !busy.value) { Text("继续支付") }
    }
}

/**
 * Shows the page notice in stone blue, then the view model's lastError in cinnabar. lastError is
 * shared state, so the same error appears on whichever page is open.
 */
@Composable
private fun noticeLines(notice: String, ui: State<BranoVioUiState>) {
    if (notice.isNotBlank()) Text(notice, Modifier.padding(top = 8.dp), color = MXTheme.stoneBlue, style = MXFont.body(14))
    ui.value.lastError?.let { Text(it, Modifier.padding(top = 8.dp), color = MXTheme.cinnabar, style = MXFont.body(14)) }
}

/**
 * When accountIdentity returns an identity, its name and avatar replace the local values. On null,
 * both keep their current values and loaded is left as it was. initialized is set either way,
 * which enables the save button.
 */
internal suspend fun loadIdentity(
    model: BranoVioViewModel,
    busy: MutableState<Boolean>,
    initialized: MutableState<Boolean>,
    ui: State<BranoVioUiState>,
    name: MutableState<String>,
    avatar: MutableState<String>,
    loaded: MutableState<Boolean>,
) {
    busy.value = true
    model.accountIdentity()?.let { identity ->
        name.value = identity.text("display_name")
        avatar.value = identity.text("avatar_id").ifBlank { "ink" }
        loaded.value = true
    }
    initialized.value = true
    busy.value = false
}

// Reads the newest page of the user's feedback; force empties the list first.
internal suspend fun loadFeedback(
    model: BranoVioViewModel,
    busy: MutableState<Boolean>,
    entries: MutableState<List<JsonObject>>,
    more: MutableState<Boolean>,
    loaded: MutableState<Boolean>,
    force: Boolean = false,
) {
    // Clearing loaded together with the list hides the empty-list text during the reload.
    if (force) { entries.value = emptyList(); loaded.value = false }
    busy.value = true
    model.feedbackPage()?.let { page ->
        entries.value = (page["feedback"] as? JsonArray)?.mapNotNull { it as? JsonObject }.orEmpty()
        // has_more is compared as text, so only the exact value "true" sets more.
        more.value = page.text("has_more") == "true"
        loaded.value = true
    }
    busy.value = false
}

/**
 * Reloads the balance and the orders independently. A null account keeps the old balance. A null
 * orders page leaves the list, ordersLoaded and orderCheckRequired untouched, so creating stays
 * blocked.
 */
internal suspend fun rechargeContentRefresh(
    vm: BranoVioViewModel,
    busy: MutableState<Boolean>,
    account: MutableState<JsonObject?>,
    orders: MutableState<List<JsonObject>>,
    ordersLoaded: MutableState<Boolean>,
    orderCheckRequired: MutableState<Boolean>,
    activeOrder: MutableState<String?>,
    paymentUrl: MutableState<String?>,
    notice: MutableState<String?>,
) {
    busy.value = true
    vm.billingAccount()?.let { account.value = it }
    vm.billingOrders()?.let { page ->
        orders.value = (page["orders"] as? JsonArray)?.mapNotNull { it as? JsonObject }.orEmpty()
        ordersLoaded.value = true
        // Once the orders are known, an unfinished create can no longer hide a duplicate.
        orderCheckRequired.value = false
        // text yields a string, so when activeOrder is null no id matches and nothing is cleared.
        // For example, with activeOrder "o1" and an order {id:"o1", status:"paid"}, paymentUrl is
        // cleared and the arrival notice is set.
        val active = orders.value.firstOrNull { it.text("id") == activeOrder.value }
        if (active?.text("status") == "paid") { paymentUrl.value = null; notice.value = "充值已到账" }
    }
    busy.value = false
}
