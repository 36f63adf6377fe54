// Stand-in server: the account tab's calls (identity, birth profile, feedback, billing, account
// details, password change, export, deletion). Everything is kept per user in User.documents.
// Billing never takes money: an order stays unpaid and the balance stays what paid orders add (none).
package com.branovio.xuanji.stub

import com.branovio.xuanji.stub.StandInServer.Companion.error
import com.branovio.xuanji.stub.StandInServer.Companion.ok
import com.branovio.xuanji.stub.StandInServer.Companion.raw
import com.branovio.xuanji.stub.StandInServer.Companion.str
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

private fun StandInServer.User.list(key: String): List<JsonObject> =
    (documents[key] as? JsonArray)?.mapNotNull { it as? JsonObject }.orEmpty()

// Newest first, as the pages are read.
private fun StandInServer.User.prepend(key: String, item: JsonObject) = synchronized(this) {
    documents[key] = JsonArray(listOf(item) + list(key))
}

// The stand-in's users carry no creation time: the first look at the account records it.
private fun StandInServer.User.createdAt(): String =
    documents.getOrPut("created_at") { JsonPrimitive(Instant.now().toString()) }.let { (it as JsonPrimitive).content }

private fun page(items: List<JsonObject>, query: Map<String, String>, defaultLimit: Int): Pair<List<JsonObject>, Boolean> {
    val limit = query["limit"]?.toIntOrNull()?.coerceIn(1, 100) ?: defaultLimit
    val offset = query["offset"]?.toIntOrNull()?.coerceAtLeast(0) ?: 0
    return items.drop(offset).take(limit) to (offset + limit < items.size)
}

private fun validBirthProfile(body: JsonObject?): Boolean = runCatching {
    LocalDate.parse(body.str("birth_date"))
    LocalTime.parse(body.str("birth_time"))
    ZoneId.of(body.str("timezone"))
    body.str("gender") in setOf("male", "female") && body.str("birth_place").isNotBlank()
}.getOrDefault(false)

fun StandInServer.accountRoutes() {
    route("GET", "/user/identity") { call -> ok(call.user!!.documents["identity"] ?: JsonObject(emptyMap())) }
    route("PUT", "/user/identity") { call ->
        val name = call.body.str("display_name").trim()
        if (name.length > 30) return@route error(422, "display_name too long")
        val identity = buildJsonObject {
            put("display_name", name)
            // A blank avatar_id is saved as the fixed "ink" in this stub, and updated_at is always
            // the time of this call.
            put("avatar_id", call.body.str("avatar_id").ifBlank { "ink" })
            put("updated_at", Instant.now().toString())
        }
        call.user!!.documents["identity"] = identity
        ok(identity)
    }

    route("GET", "/xuanjizi/profile/birth") { call ->
        ok(buildJsonObject { put("profile", call.user!!.documents["birth_profile"] ?: JsonNull) })
    }
    route("PUT", "/xuanjizi/profile/birth") { call ->
        if (!validBirthProfile(call.body)) return@route error(422, "birth_date, birth_time, gender, birth_place and timezone are required")
        val profile = buildJsonObject {
            listOf("birth_date", "birth_time", "gender", "birth_place", "timezone").forEach { put(it, call.body.str(it).trim()) }
            put("updated_at", Instant.now().toString())
        }
        call.user!!.documents["birth_profile"] = profile
        ok(buildJsonObject { put("profile", profile) })
    }

    route("GET", "/user/feedback") { call ->
        val (items, more) = page(call.user!!.list("feedback"), call.query, 20)
        ok(buildJsonObject { put("feedback", JsonArray(items)); put("has_more", more); put("total", call.user.list("feedback").size) })
    }
    route("POST", "/user/feedback") { call ->
        val user = call.user!!
        val requestId = call.body.str("client_request_id")
        val message = call.body.str("message").trim()
        if (message.isEmpty()) return@route error(422, "message is required")
        // A resent request (same client_request_id) returns the entry it made the first time.
        user.list("feedback").firstOrNull { requestId.isNotBlank() && it.str("client_request_id") == requestId }?.let { return@route ok(it) }
        val entry = buildJsonObject {
            put("id", "fb_${nextId()}")
            put("client_request_id", requestId)
            put("category", call.body.str("category").ifBlank { "usage" })
            put("message", message)
            put("app_version", call.body.str("app_version"))
            // In this stub every entry keeps the fixed status 已收到 and an empty reply, and no route
            // here ever changes either.
            put("status", "已收到")
            put("reply", "")
            put("created_at", Instant.now().toString())
        }
        user.prepend("feedback", entry)
        ok(entry)
    }

    route("GET", "/billing/account") { call ->
        val orders = call.user!!.list("recharge_orders")
        ok(buildJsonObject {
            put("balance", orders.filter { it.str("status") == "paid" }.sumOf { it.str("xuanmo").toInt() })
            put("unpaid_orders", orders.count { it.str("status") != "paid" })
        })
    }
    route("POST", "/billing/recharge") { call ->
        val amount = call.body.str("xuanmo").toIntOrNull()
        if (amount == null || amount <= 0) return@route error(422, "xuanmo must be a positive number")
        val order = buildJsonObject {
            put("id", "ord_${nextId()}")
            put("xuanmo", amount)
            put("status", "unpaid")
            put("created_at", Instant.now().toString())
        }
        call.user!!.prepend("recharge_orders", order)
        ok(buildJsonObject { put("order", order); put("payment_url", checkoutUrl(order.str("id"))) })
    }
    route("GET", "/billing/recharge/orders") { call ->
        ok(buildJsonObject { put("orders", JsonArray(page(call.user!!.list("recharge_orders"), call.query, 50).first)) })
    }
    route("GET", "/billing/recharge/orders/([^/]+)/checkout") { call ->
        val order = call.user!!.list("recharge_orders").firstOrNull { it.str("id") == call.groups[0] }
        when {
            order == null -> error(404, "no such order")
            order.str("status") == "paid" -> error(409, "order already paid")
            else -> ok(buildJsonObject { put("order", order); put("payment_url", checkoutUrl(order.str("id"))) })
        }
    }
    // The checkout page on this machine: it takes no payment, so the order stays unpaid.
    route("GET", "/billing/checkout/([^/]+)", auth = false) { call ->
        raw(buildJsonObject { put("order_id", call.groups[0]); put("status", "unpaid"); put("paid", false) })
    }

    route("GET", "/auth/account") { call ->
        val user = call.user!!
        raw(buildJsonObject {
            put("id", user.id)
            put("email", user.email)
            put("created_at", user.createdAt())
            put("has_password", user.password.isNotEmpty())
            // linked_providers is always empty in this stub, and has_password only tells whether
            // the password kept in the user record is non-empty.
            put("linked_providers", JsonArray(emptyList()))
        })
    }
    route("POST", "/auth/change-password") { call ->
        val user = call.user!!
        val next = call.body.str("new_password")
        when {
            user.password != call.body.str("old_password") -> error(400, "wrong password")
            next.length < 8 -> error(422, "password too short")
            else -> {
                user.password = next
                // Every session of the account ends; the app signs in again with the new password.
                tokens.entries.removeIf { it.value === user }
                raw(buildJsonObject { put("success", true) })
            }
        }
    }
    route("GET", "/user/export") { call ->
        val user = call.user!!
        user.createdAt()
        raw(buildJsonObject {
            put("exported_at", Instant.now().toString())
            put("user", userJson(user))
            user.documents.toSortedMap().forEach { (key, value) -> put(key, value) }
        })
    }
    route("POST", "/user/delete-account") { call ->
        val user = call.user!!
        if (!call.body.str("confirm_email").trim().equals(user.email, ignoreCase = true)) return@route error(422, "confirm_email does not match")
        users.remove(user.email.lowercase())
        tokens.entries.removeIf { it.value === user }
        raw(buildJsonObject { put("success", true) })
    }
}

private fun StandInServer.checkoutUrl(orderId: String) = "http://127.0.0.1:$port/v1/billing/checkout/$orderId"

/** For tests, whose JSON classes live in another class loader: a user's document as JSON text. */
fun StandInServer.User.document(key: String): String? = documents[key]?.toString()

fun StandInServer.User.putDocument(key: String, json: String) {
    documents[key] = StandInServer.JSON.parseToJsonElement(json)
}
