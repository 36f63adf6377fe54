/*
 * Sealed error hierarchy for the network layer, where each case carries a ready-to-show user
 * message and only InvalidData and Server carry extra data. The API client throws these, and
 * friendly turns any throwable into display text.
 */
package com.branovio.xuanji.core.network

sealed class ApiException(message: String) : Exception(message) {
    object NotConfigured : ApiException("服务尚未配置，请稍后重试")
    object InvalidUrl : ApiException("服务配置异常，请稍后重试")
    object Network : ApiException("网络连接失败，请检查网络后重试")
    object Unauthorized : ApiException("登录状态已失效，请重新登录")
    object InvalidCredentials : ApiException("邮箱或密码不正确")
    data class InvalidData(val reason: String) : ApiException(reason)
    object EmptyResponse : ApiException("数据加载失败，请稍后重试")
    object Decoding : ApiException("数据加载失败，请稍后重试")
    class Server(
        val status: Int,
        userMessage: String?,
        val retryAfterSeconds: Long? = null
    ) : ApiException(userMessage ?: "服务器繁忙，请稍后重试")
    object SecureStorageUnavailable : ApiException("本机安全存储暂不可用，请稍后重试")

    companion object {
        /**
         * ApiException subtypes show their own message, and anything else, such as a raw IO error,
         * gets one generic fallback line.
         */
        fun friendly(throwable: Throwable): String {
            return if (throwable is ApiException) {
                throwable.message ?: "操作未完成，请稍后重试"
            } else {
                "网络似乎开了小差，请稍后重试"
            }
        }
    }
}
