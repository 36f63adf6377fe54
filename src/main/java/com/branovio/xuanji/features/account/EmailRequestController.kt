/*
 * Sends registration-code or password-reset email requests through the API client and publishes
 * progress, error text and per-address cooldown deadlines as a StateFlow. send validates the
 * address, checks the cooldown with the state's remaining(), posts, then records either a
 * 60-second or a server-given cooldown.
 */
package com.branovio.xuanji.features.account

import com.branovio.xuanji.core.network.ApiException
import com.branovio.xuanji.core.network.BranoVioApiClient
import com.branovio.xuanji.core.network.text
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class EmailRequestController(
    private val api: BranoVioApiClient,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    private val mutex = Mutex()
    private val mutable = MutableStateFlow(EmailRequestState())
    val state: StateFlow<EmailRequestState> = mutable.asStateFlow()

    fun clearError() {
        if (!mutable.value.sending) mutable.value = mutable.value.copy(error = null)
    }

    suspend fun send(email: String, reset: Boolean): String? {
        // A second call made while one is running returns null at once instead of waiting, and the
        // outer finally unlocks only after the lock was taken.
        if (!mutex.tryLock()) return null
        try {
            val normalized = email.trim()
            if (!Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$").matches(normalized)) {
                mutable.value = mutable.value.copy(error = "请填写有效的邮箱地址")
                return null
            }
            // Cooldowns are keyed by address and flow, so a recent registration send does not
            // block a reset request.
            val remaining = mutable.value.remaining(normalized, reset, clock())
            if (remaining > 0) {
                mutable.value = mutable.value.copy(error = "请在 $remaining 秒后重试")
                return null
            }

            mutable.value = mutable.value.copy(sending = true, error = null)
            val path = if (reset) "/auth/password-reset/request" else "/auth/register/send-code"
            val body = buildJsonObject {
                put("email", normalized)
                if (reset) put("return_to_android", true)
            }
            try {
                val response = api.post(path, body, JsonObject.serializer())
                // The cooldown starts on any successful response, even when the registration reply
                // says the mail was not delivered.
                cooldown(normalized, reset, 60)
                if (!reset && text(response, "email_delivered") != "true") {
                    mutable.value = mutable.value.copy(error = "验证码邮件未能发送，请稍后重试或联系服务管理员")
                    return null
                }
                return if (reset) "如果该邮箱已注册，将会收到重置链接。" else "验证码已发送，请查收邮箱"
            } catch (cancelled: CancellationException) {
                // Rethrown so that coroutine cancellation is not turned into an error message.
                throw cancelled
            } catch (cause: Exception) {
                // On HTTP 429, retryAfterSeconds sets the cooldown when present; other failures
                // leave the cooldown unchanged.
                if (cause is ApiException.Server && cause.status == 429) {
                    cooldown(normalized, reset, cause.retryAfterSeconds ?: 60)
                }
                mutable.value = mutable.value.copy(
                    error = if (cause is ApiException.Server && cause.status == 409 && !reset) {
                        "该邮箱已注册，请直接登录"
                    } else {
                        ApiException.friendly(cause)
                    },
                )
                return null
            } finally {
                // Runs on every exit path, including errors and cancellation, so sending never
                // stays true.
                mutable.value = mutable.value.copy(sending = false)
            }
        } finally {
            mutex.unlock()
        }
    }

    // Drops deadlines that have passed before adding this one, so stale entries do not pile up;
    // seconds 60 at clock 1,000,000 stores 1,060,000.
    private fun cooldown(email: String, reset: Boolean, seconds: Long) {
        val current = mutable.value
        mutable.value = current.copy(
            deadlines = current.deadlines
                .filterValues { it > clock() }
                .plus(emailKey(email, reset) to clock() + seconds * 1_000),
        )
    }
}

internal fun emailKey(email: String, reset: Boolean): String {
    val scope = if (reset) "reset" else "register"
    return "$scope:${email.trim().lowercase()}"
}
