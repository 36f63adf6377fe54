/*
 * Refreshes recharge screen state through the same shared routine that the content observer entry
 * point uses.
 */
package com.branovio.xuanji.features.account

import androidx.compose.runtime.MutableState
import com.branovio.xuanji.core.state.BranoVioViewModel
import kotlinx.serialization.json.JsonObject

/**
 * Like rechargeContentObserver, this is a pure delegation with identical parameters.
 */
internal suspend fun rechargeRefreshTask(vm: BranoVioViewModel, busy: MutableState<Boolean>, account: MutableState<JsonObject?>, orders: MutableState<List<JsonObject>>, ordersLoaded: MutableState<Boolean>, orderCheckRequired: MutableState<Boolean>, activeOrder: MutableState<String?>, paymentUrl: MutableState<String?>, notice: MutableState<String?>) = rechargeContentRefresh(vm, busy, account, orders, ordersLoaded, orderCheckRequired, activeOrder, paymentUrl, notice)
