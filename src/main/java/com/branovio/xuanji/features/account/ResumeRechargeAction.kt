/*
 * Reopens an existing recharge order, then records its id, payment link and a notice in
 * caller-owned state.
 */
package com.branovio.xuanji.features.account

import androidx.compose.runtime.MutableState
import com.branovio.xuanji.core.state.BranoVioViewModel
import com.branovio.xuanji.core.network.text
import kotlinx.serialization.json.JsonObject

internal suspend fun resumeRechargeAction(vm: BranoVioViewModel, order: JsonObject, busy: MutableState<Boolean>, activeOrder: MutableState<String?>, paymentUrl: MutableState<String?>, notice: MutableState<String?>) {
    busy.value = true
    vm.resumeRecharge(order.text("id"))?.let { result ->
        activeOrder.value = order.text("id")
        // A blank payment_url becomes null.
        paymentUrl.value = result.text("payment_url").ifBlank { null }
        notice.value = "原订单已恢复，请点击上方“前往安全收款页”"
    }
    busy.value = false
}
