/*
 * Creates a recharge order for the chosen amount through the view model and stores the new order
 * id, payment link and a notice in caller-owned Compose state.
 */
package com.branovio.xuanji.features.account

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.branovio.xuanji.core.state.BranoVioViewModel
import com.branovio.xuanji.core.network.text
import kotlinx.serialization.json.JsonObject

internal suspend fun createRechargeOrder(vm: BranoVioViewModel, busy: MutableState<Boolean>, orderCheckRequired: MutableState<Boolean>, amount: MutableIntState, activeOrder: MutableState<String?>, paymentUrl: MutableState<String?>, notice: MutableState<String?>) {
    busy.value = true
    // Raised before the request and cleared only on a non-null result, so a null result leaves the
    // flag set.
    orderCheckRequired.value = true
    vm.createRecharge(amount.intValue)?.let { result ->
        activeOrder.value = (result["order"] as? JsonObject)?.text("id")
        // A missing or blank payment_url is stored as null rather than an empty string.
        paymentUrl.value = result.text("payment_url").ifBlank { null }
        orderCheckRequired.value = false
        notice.value = "订单已创建，请完成支付后查询到账。勿重复创建订单。"
    }
    // Reached after both non-null and null results, so the busy flag is lowered either way.
    busy.value = false
}
