// Stand-in server: the sign-in calls (/auth/...). Codes and reset links are not mailed: they are
// printed to the stand-in's log and kept in its mailbox.
package com.branovio.xuanji.stub

import com.branovio.xuanji.stub.StandInServer.Companion.error
import com.branovio.xuanji.stub.StandInServer.Companion.raw
import com.branovio.xuanji.stub.StandInServer.Companion.str
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

private val random = SecureRandom()
private val codes = ConcurrentHashMap<String, Pair<String, Long>>()

fun StandInServer.userJson(user: StandInServer.User) = buildJsonObject {
    put("id", user.id)
    put("email", user.email)
    put("status", user.status)
}

private fun StandInServer.session(user: StandInServer.User): StandInServer.Reply {
    val token = UUID.randomUUID().toString()
    tokens[token] = user
    return raw(buildJsonObject { put("user", userJson(user)); put("access_token", token) })
}

fun StandInServer.authRoutes() {
    route("POST", "/auth/register/send-code", auth = false) { call ->
        val email = call.body.str("email").trim().lowercase()
        val last = codes[email]
        when {
            users.containsKey(email) -> error(409, "already registered")
            last != null && System.currentTimeMillis() - last.second < 60_000 ->
                error(429, "too many requests", mapOf("Retry-After" to "${60 - (System.currentTimeMillis() - last.second) / 1000}"))
            else -> {
                val code = "%06d".format(random.nextInt(1_000_000))
                codes[email] = code to System.currentTimeMillis()
                mail(email, code)
                raw(buildJsonObject { put("email_delivered", true) })
            }
        }
    }
    route("POST", "/auth/register", auth = false) { call ->
        val email = call.body.str("email").trim().lowercase()
        when {
            users.containsKey(email) -> error(409, "already registered")
            codes[email]?.first != call.body.str("code") -> error(422, "wrong code")
            call.body.str("password").length < 8 -> error(422, "password too short")
            else -> {
                codes.remove(email)
                val user = StandInServer.User(nextId(), email, call.body.str("password"))
                users[email] = user
                session(user)
            }
        }
    }
    route("POST", "/auth/login", auth = false) { call ->
        val user = users[call.body.str("email").trim().lowercase()]
        if (user == null || user.password != call.body.str("password")) error(401, "wrong e-mail or password") else session(user)
    }
    route("GET", "/auth/me") { call -> raw(userJson(call.user!!)) }
    route("POST", "/auth/password-reset/request", auth = false) { call ->
        val email = call.body.str("email").trim().lowercase()
        // Answers the same whether or not the address is registered; only a registered one gets a link.
        if (users.containsKey(email)) {
            val target = if (call.body.str("return_to_android") == "true") "moxuan://login" else "/reset"
            mail(email, "$target?reset_token=${UUID.randomUUID()}")
        }
        raw(buildJsonObject { put("accepted", true) })
    }
}

