/*
 * Builds the support and legal notice as Markdown-style Chinese text with a heading and links. The
 * operator line is added only when that value is non-blank. A non-blank contact email adds contact
 * and feedback guidance; otherwise a notice says no official support channel is configured.
 */
package com.branovio.xuanji.core.legal

import com.branovio.xuanji.BuildConfig

internal object MXLegalText {
    val operatorName: String
        get() = ""

    val contactEmail: String
        get() = ""

    val support: String
        get() = buildString {
            append("# 墨玄 Android 0.3.11\n\n")
            append("排盘和模型解读仅作文化参考。回答可能有误，请勿据此作出医疗、法律、投资等高风险决定。\n\n")
            if (operatorName.isNotBlank()) append("运营主体：$operatorName\n\n")
            if (contactEmail.isNotBlank()) {
                append("使用问题、内容反馈及隐私请求：$contactEmail\n\n")
                append("反馈时请说明问题、操作步骤和应用版本。请勿附带密码、令牌或不相关的个人信息。下方按钮只会打开邮件草稿，由您检查并发送。\n\n")
            } else {
                append("此测试构建尚未配置官方支持渠道。正式发布前必须补充并验证真实运营资料。\n\n")
            }
            append("登录后可在“帮助与反馈”提交私人留言，并查看工作人员回复。留言不会自动附带命盘或对话。\n\n")
            append("账号数据可在“隐私与安全”导出或申请注销。临时断网不会自动清除登录令牌；退出登录会隐藏当前账号缓存。\n\n")
            append("地点数据来自 [GeoNames](https://www.geonames.org/)，依 [CC BY 4.0](https://creativecommons.org/licenses/by/4.0/) 授权；墨玄将 Web 同源目录规范化并建立离线搜索索引。坐标采用 WGS84，时区可能为地区默认值，请核对跨时区地点。中国行政目录版本为 2025-12-31。\n\n")
            // Debug builds end with a warning that the build must not be distributed, with no
            // trailing blank line.
            if (BuildConfig.DEBUG) append("当前为测试构建，不能作为正式上线版本分发。")
        }
}
