/*
 * Turns sign-in input and the submitted flag into error text per field, or null when the field
 * passes.
 */
package com.branovio.xuanji.features.account

import android.util.Patterns

// Field errors of the sign-in form; each stays null until the first submit.
internal fun emailValidationMessage(email: String, submitted: Boolean): String? =
    if (submitted && !Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches()) "请输入完整的邮箱地址" else null

internal fun passwordValidationMessage(register: Boolean, password: String, submitted: Boolean): String? = when {
    // Checked before the strength rule, so a blank registration password gets this message.
    submitted && password.isBlank() -> "请输入密码"
    // Only registration applies the strength rule: "abc12345" passes, "abcdefgh" fails for lacking
    // a digit.
    submitted && register && !(password.length >= 8 && password.any(Char::isLetter) && password.any(Char::isDigit)) -> "密码至少 8 位，需包含字母和数字"
    else -> null
}

/**
 * Reset mode never reports a code error.
 */
internal fun verificationCodeValidationMessage(reset: Boolean, code: String, submitted: Boolean): String? =
    if (submitted && !reset && code.isBlank()) "请输入邮箱收到的验证码" else null
