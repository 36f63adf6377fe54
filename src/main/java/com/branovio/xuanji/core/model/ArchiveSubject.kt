/*
 * Checks scope on construction, throwing IllegalArgumentException unless it is one of three
 * values; defaults to unattributed.
 */
package com.branovio.xuanji.core.model

data class ArchiveSubject(
    val scope: String = "unattributed",
    val id: String? = null,
    val displayName: String? = null,
    val type: String? = null,
) {
    init {
        require(scope in setOf("primary_user", "secondary_person", "unattributed")) { "请选择有效的命主类型" }
        // Only secondary_person needs a non-blank id and displayName; other scopes accept nulls.
        require(scope != "secondary_person" || (!id.isNullOrBlank() && !displayName.isNullOrBlank())) { "请填写关系人的称呼" }
    }
}
