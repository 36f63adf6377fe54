/*
 * Turns an archive-taking callback into a no-argument action by holding the callback and the
 * archive together.
 */
package com.branovio.xuanji.features.xuanjizi

import com.branovio.xuanji.core.storage.ArchiveEntity

/**
 * 把 `archive` 绑定到需要参数的 `attach` 回调，得到一个无参点击回调。
 */
internal class ArchiveAttachAction(
    private val attach: (ArchiveEntity) -> Unit,
    private val archive: ArchiveEntity,
) : () -> Unit {
    /**
     * Each call hands the same stored archive to attach.
     */
    override operator fun invoke() = attach(archive)
}
