/*
 * Room row for one saved archive, keyed by a local id and linked to a cloud copy through cloudId
 * once it has one.
 */
package com.branovio.xuanji.core.storage

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * With the DAO's REPLACE upsert, saving a second row with the same owner and request id removes
 * the older row.
 */
@Entity(tableName = "archives", indices = [Index(value = ["ownerKey", "clientRequestId"], unique = true)])
data class ArchiveEntity(
    @PrimaryKey val localId: String,
    val ownerKey: String,
    val clientRequestId: String,
    val cloudId: String? = null,
    val system: String,
    val title: String,
    val summary: String,
    val inputJson: String,
    val resultJson: String,
    val subjectScope: String = "unattributed",
    val subjectId: String? = null,
    val subjectDisplayName: String? = null,
    val subjectType: String? = null,
    val createdAt: Long,
    val syncState: String = "local",
    val deleted: Boolean = false,
    val uploadJson: String = "",
    val locationJson: String = ""
)
