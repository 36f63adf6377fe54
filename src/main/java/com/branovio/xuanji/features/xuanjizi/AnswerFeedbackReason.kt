/*
 * Lists the reasons a user can pick when flagging an answer, each with a wire value and a display
 * label.
 */
package com.branovio.xuanji.features.xuanjizi

enum class AnswerFeedbackReason(val wire: String, val label: String) {
    NOT_GROUNDED("not_grounded", "缺少依据"),
    WRONG_TOOL("wrong_tool", "排盘或工具不符"),
    IGNORED_CONTEXT("ignored_context", "忽略上下文"),
    TOO_CERTAIN("too_certain", "结论过于肯定"),
    UNSAFE("unsafe", "有害或不当内容"),
    OTHER("other", "其他问题"),
}
