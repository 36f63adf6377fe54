/*
 * Stores divination chart archives in the local Room database and mirrors the ones owned by
 * signed-in accounts to cloud artifacts. Rows owned by a "user:" key move from "pending" to
 * "synced", while guest rows stay "local". A single mutex serializes writes and sync passes.
 * saveChart and the edit methods mark rows, sync pushes one row, and refreshCloud pulls remote
 * pages and reconciles them. Most steps compare the current session with the one they started
 * under and stop if the account has switched.
 */
package com.branovio.xuanji.core.storage

import androidx.room.withTransaction
import com.branovio.xuanji.core.model.ArchiveSubject
import com.branovio.xuanji.core.model.DivinationModule
import com.branovio.xuanji.core.model.ProfileSubject
import com.branovio.xuanji.core.network.ApiEnvelope
import com.branovio.xuanji.core.network.ApiException
import com.branovio.xuanji.core.network.BranoVioApiClient
import com.branovio.xuanji.core.network.text
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * scheduleSync is called with the owner key after a user-owned chart is saved; by default it does
 * nothing.
 */
class BranoVioRepository(
    private val db: BranoVioDatabase,
    private val api: BranoVioApiClient,
    private val tokens: TokenStore,
    private val json: Json,
    private val scheduleSync: (String) -> Unit = {}
) {
        // Guards every database write and sync pass below, so an edit and an upload never
        // interleave on the same row.
        private val mutations = Mutex()

        fun archives(owner: String): Flow<List<ArchiveEntity>> = db.archives().observe(owner)

        suspend fun saveChart(
            module: DivinationModule,
            input: JsonObject,
            result: JsonObject,
            owner: String,
            subject: ArchiveSubject = ArchiveSubject(),
            locationJson: String = ""
        ): ArchiveEntity {
            val id = UUID.randomUUID().toString()
            // Uses the first non-empty of birth, target or cast time. For example, a blank birth
            // time and a set target time picks the target time.
            val rawTime = input.text("birth_datetime").ifEmpty { input.text("target_datetime") }.ifEmpty { input.text("cast_time") }
            // localId and clientRequestId share one UUID, so refreshCloud can match a server item
            // back to this row through client_request_id. Blank parts are dropped from the
            // summary, so a missing city gives "title · time".
            val entity = ArchiveEntity(
                localId = id,
                ownerKey = owner,
                clientRequestId = id,
                system = module.raw,
                title = "${module.title}盘",
                summary = listOf(module.title, rawTime, input.text("city")).filter { it.isNotBlank() }.joinToString(" · "),
                inputJson = input.toString(),
                resultJson = result.toString(),
                subjectScope = subject.scope, subjectId = subject.id, subjectDisplayName = subject.displayName, subjectType = subject.type, createdAt = System.currentTimeMillis(),
                syncState = if (owner.startsWith("user:")) "pending" else "local",
                locationJson = locationJson
            )
            mutations.withLock {
                // The check runs under the lock, so a chart cast before an account switch cannot
                // be written under the new account.
                if (owner.startsWith("user:")) require(tokens.session()?.second == owner) { "账号已切换，请重新排盘" }
                db.archives().upsert(entity)
            }
            // Runs after the lock is released, so the scheduled sync can take the mutex itself.
            if (owner.startsWith("user:")) scheduleSync(owner)
            return entity
        }

        suspend fun purgeOwner(owner: String) { mutations.withLock { db.purgeOwner(owner) } }
        // Soft-deleted guest rows are not counted.
        suspend fun guestCount(): Int = db.archives().all("guest:android").count { !it.deleted }
        suspend fun importGuest(owner: String) {
            mutations.withLock {
                // Only the account that is signed in right now may receive the guest archives.
                require(tokens.session()?.second == owner && owner.startsWith("user:"))
                db.withTransaction {
                    // Each copy keeps its localId, so the upsert replaces the guest row.
                    // uploadJson is cleared so sync rebuilds the body for the new owner.
                    db.archives().all("guest:android").filter { !it.deleted }.forEach { db.archives().upsert(it.copy(ownerKey = owner, syncState = "pending", uploadJson = "")) }
                }
            }
        }

        // Returns true when there is nothing to do (no session, or a different owner). Returns
        // false if the session changes mid-run or any row fails. Cancellation is rethrown, not
        // counted as a failure.
        suspend fun syncPending(expectedOwner: String? = null): Boolean {
            val session = tokens.session() ?: return true
            if (expectedOwner != null && session.second != expectedOwner) return true
            var failed = false
            db.archives().unsynced(session.second).forEach { archive ->
                if (tokens.session() != session) return false
                try { sync(archive) } catch (error: CancellationException) { throw error } catch (error: Exception) { failed = true }
            }
            return !failed
        }

        // Re-reads the row under the lock, so the caller's copy may be stale. The row is returned
        // unchanged when it is gone, belongs to another session or is already synced.
        suspend fun sync(value: ArchiveEntity): ArchiveEntity = mutations.withLock {
            var archive = db.archives().get(value.localId) ?: return@withLock value
            val session = tokens.session() ?: return@withLock archive
            if (archive.ownerKey != session.second || !archive.ownerKey.startsWith("user:") || archive.syncState == "synced") return@withLock archive
            val token = session.first
            if (archive.cloudId == null) {
                // A deleted row that was never prepared for upload has nothing on the server, so
                // it is only removed locally.
                if (archive.deleted && archive.uploadJson.isEmpty()) { db.archives().delete(archive); return@withLock archive }
                // The body is frozen and stored before posting, so a retry after a failed post
                // sends the same client_request_id.
                if (archive.uploadJson.isEmpty()) { archive = archive.copy(uploadJson = uploadBody(archive).toString()); db.archives().upsert(archive) }
                val data = api.postData("/divination/artifacts", json.parseToJsonElement(archive.uploadJson).jsonObject, token)
                // A blank id throws, which leaves the row pending with its stored body for the
                // next attempt.
                archive = archive.copy(cloudId = data.text("id").ifBlank { throw ApiException.Decoding })
                db.archives().upsert(archive)
            }
            // A tombstoned row is deleted remotely first; the local row goes only if that call did
            // not throw.
            if (archive.deleted) { api.delete("/divination/artifacts/${archive.cloudId}", token); db.archives().delete(archive) }
            else {
                // Only the title is patched, which is how a rename reaches the server.
                api.patch("/divination/artifacts/${archive.cloudId}", buildJsonObject { put("title", archive.title) }, JsonObject.serializer(), token)
                archive = archive.copy(syncState = "synced")
                db.archives().upsert(archive)
            }
            archive
        }

        // A birth-data request inside a chat answer is answered with the owner's birth info (the
        // natal trio); the reply's "type" tells the chat whether it can continue.
        suspend fun resolveDivinationRequest(owner: String, requestId: String, body: JsonObject, token: String): JsonElement =
            api.postData("/xuanjizi/natal/trio", JsonObject(body + ("request_id" to JsonPrimitive(requestId))), token, true)

        suspend fun refreshCloud() {
            mutations.withLock {
                val session = tokens.session() ?: return
                val remote = mutableListOf<JsonElement>()
                // Records the first id of each page. A repeat means the server ignored the offset,
                // so the method throws instead of looping forever.
                val pageLeaders = linkedSetOf<String>()
                var pageOffset = 0
                while (true) {
                    if (tokens.session() != session) return
                    val pageData = api.getData("/divination/artifacts?limit=100&offset=$pageOffset", session.first)
                    val pageItems = pageData["artifacts"] as? JsonArray ?: throw ApiException.Decoding
                    if (pageItems.isEmpty()) break
                    val leader = (pageItems.firstOrNull() as? JsonObject)?.text("id").orEmpty()
                    if (!pageLeaders.add(leader)) throw ApiException.InvalidData("云端档案暂未完整载入，请更新服务后重试")
                    remote.addAll(pageItems)
                    pageOffset += pageItems.size
                    // Paging ends on a short page. For 230 items the offsets are 0, 100 and 200,
                    // and the third page of 30 stops the loop. For exactly 200 items, the empty
                    // third page stops it at the isEmpty check.
                    if (pageItems.size != 100) break
                }
                for (element in remote) {
                    if (tokens.session() != session) return
                    val item = element as? JsonObject ?: continue
                    val cloudId = item.text("id").takeIf { it.isNotBlank() } ?: continue
                    val clientRequestId = item.text("client_request_id").takeIf { it.isNotBlank() }
                    // Looks up the row by cloud id first, then by client request id, which links a
                    // row whose post succeeded but whose cloudId was never stored.
                    val existing = db.archives().byCloud(session.second, cloudId) ?: clientRequestId?.let { db.archives().byClientRequest(session.second, it) }
                    // Local rows with unsent changes are kept as they are, so remote data never
                    // overwrites a pending edit or deletion.
                    if (existing != null && existing.syncState != "synced") continue
                    val detail = api.getData("/divination/artifacts/$cloudId", session.first)
                    if (tokens.session() != session) return
                    val payload = detail["payload"] as? JsonObject ?: continue
                    val result = payload["engine_result"] as? JsonObject ?: continue
                    // Items with no engine result or an unknown system cannot be rendered, so they
                    // are skipped.
                    if (result.isEmpty()) continue
                    val module = DivinationModule.fromRaw(item.text("system")) ?: continue
                    val localId = existing?.localId ?: "${session.second}:$cloudId"
                    // Literal "null" strings count as absent subject fields. An unparseable
                    // created_at falls back to now, and locationJson is carried over from the
                    // existing row because the server does not supply it.
                    db.archives().upsert(ArchiveEntity(localId, session.second, existing?.clientRequestId ?: clientRequestId ?: localId, cloudId, module.raw, item.text("title"), item.text("summary"), (payload["input"] as? JsonObject ?: buildJsonObject {}).toString(), result.toString(), item.text("subject_scope").ifBlank { "unattributed" }, item.text("subject_id").takeIf { it.isNotBlank() && it != "null" }, item.text("subject_display_name").takeIf { it.isNotBlank() && it != "null" }, item.text("subject_type").takeIf { it.isNotBlank() && it != "null" }, runCatching { Instant.parse(item.text("created_at")).toEpochMilli() }.getOrDefault(System.currentTimeMillis()), "synced", false, locationJson = existing?.locationJson ?: ""))
                }
                val remoteIds = remote.filterIsInstance<JsonObject>().map { it.text("id") }.toSet()
                for (archive in db.archives().all(session.second)) {
                    if (tokens.session() != session) return
                    val cloudId = archive.cloudId ?: continue
                    // Only synced rows missing from the listing are checked, and each one is
                    // confirmed with a 404 before it is deleted. Any other error aborts the
                    // refresh.
                    if (archive.syncState != "synced" || cloudId in remoteIds) continue
                    try {
                        api.getData("/divination/artifacts/$cloudId", session.first)
                    } catch (error: ApiException.Server) {
                        if (error.status != 404) throw error
                        if (tokens.session() == session) db.archives().delete(archive)
                    }
                }
            }
        }

        // Only the signed-in account, or the guest key when signed out, may rename a row. The
        // title is trimmed and cut to 60 characters, and an empty result throws. User rows become
        // pending so sync sends the new title.
        suspend fun rename(value: ArchiveEntity, title: String): Unit = mutations.withLock {
            val archive = db.archives().get(value.localId) ?: return@withLock
            require(archive.ownerKey == (tokens.session()?.second ?: "guest:android")) { "请切换到档案所属账号后操作" }
            val next = title.trim().take(60).ifEmpty { throw IllegalArgumentException("标题不能为空") }
            db.archives().upsert(archive.copy(title = next, syncState = if (archive.ownerKey.startsWith("user:")) "pending" else "local"))
        }

        suspend fun delete(value: ArchiveEntity): Unit = mutations.withLock {
            val archive = db.archives().get(value.localId) ?: return@withLock
            require(archive.ownerKey == (tokens.session()?.second ?: "guest:android")) { "请切换到档案所属账号后操作" }
            // A row that never reached the server is dropped. Otherwise it becomes a pending
            // tombstone, which sync deletes remotely.
            if (archive.cloudId == null && archive.uploadJson.isEmpty()) db.archives().delete(archive)
            else db.archives().upsert(archive.copy(syncState = "pending", deleted = true))
        }

        // Fails fast unless expectedOwner is the current session. Only secondary-person subjects
        // with a non-blank id and name are returned.
        suspend fun profileSubjects(expectedOwner: String): List<ProfileSubject> {
            val session = tokens.session()?.takeIf { it.second == expectedOwner } ?: throw ApiException.InvalidData("请切换到档案所属账号后操作")
            val response = api.get("/xuanjizi/memory/profile-subjects", ApiEnvelope.serializer(ListSerializer(ProfileSubject.serializer())), session.first)
            if (!response.success) throw ApiException.Decoding
            // Checked after the network call, so data fetched for one account is not handed back
            // after a switch.
            require(tokens.session() == session) { "账号已切换，请重新打开命主选择" }
            return response.data.filter { it.scope == "secondary_person" && it.id.isNotBlank() && it.displayName.isNotBlank() }
        }

        suspend fun saveProfileSubject(expectedOwner: String, subject: ProfileSubject): ProfileSubject {
            val session = tokens.session()?.takeIf { it.second == expectedOwner } ?: throw ApiException.InvalidData("请切换到档案所属账号后操作")
            require(subject.id.isNotBlank() && subject.displayName.trim().isNotEmpty()) { "请填写命主称呼" }
            // The display name is trimmed and cut to 60 characters before sending.
            val response = api.post("/xuanjizi/memory/profile-subjects", buildJsonObject { put("subject_id", subject.id); put("display_name", subject.displayName.trim().take(60)); put("subject_type", subject.type); put("subject_scope", "secondary_person") }, ApiEnvelope.serializer(ProfileSubject.serializer()), session.first)
            // The reply must echo the same id and scope with a non-blank name, or it is treated as
            // a decoding failure.
            if (!response.success || response.data.id != subject.id || response.data.scope != "secondary_person" || response.data.displayName.isBlank()) throw ApiException.Decoding
            require(tokens.session() == session) { "账号已切换，请重新打开命主选择" }
            return response.data
        }

        // A subject can only be bound to a live, synced row that has a cloud id and belongs to the
        // current session.
        suspend fun bindSubject(value: ArchiveEntity, subject: ArchiveSubject): ArchiveEntity = mutations.withLock {
            val archive = db.archives().get(value.localId)?.takeIf { !it.deleted } ?: throw ApiException.InvalidData("这份档案已删除")
            val session = tokens.session()?.takeIf { it.second == archive.ownerKey } ?: throw ApiException.InvalidData("请切换到档案所属账号后操作")
            val cloudId = archive.cloudId ?: throw IllegalArgumentException("请先同步这份档案，再添加命主")
            require(archive.syncState == "synced") { "请先同步这份档案，再添加命主" }
            val data = api.patch("/divination/artifacts/$cloudId/subject", buildJsonObject { put("subject_scope", subject.scope); put("subject_id", subject.id); put("subject_display_name", subject.displayName); put("subject_type", subject.type) }, ApiEnvelope.serializer(JsonObject.serializer()), session.first)
            if (!data.success || data.data.text("id") != archive.cloudId) throw ApiException.Decoding
            require(tokens.session() == session) { "账号已切换，请重新打开档案确认命主" }
            val stored = data.data.subject("subject_scope") ?: throw ApiException.Decoding
            // The stored scope must equal the one requested. For secondary_person, the id must
            // also match and a display name must be present.
            if (stored != subject.scope || (stored == "secondary_person" && (data.data.subject("subject_id") != subject.id || data.data.subject("subject_display_name") == null))) throw ApiException.Decoding
            // The local row takes the server's stored subject fields, not the requested ones.
            archive.copy(subjectScope = stored, subjectId = data.data.subject("subject_id"), subjectDisplayName = data.data.subject("subject_display_name"), subjectType = data.data.subject("subject_type")).also { db.archives().upsert(it) }
        }

        // Treats blank values and the literal string "null" as missing.
        private fun JsonObject.subject(key: String): String? = text(key).takeIf { it.isNotBlank() && it != "null" }
        // Builds the create request from the stored row. Input and result are re-parsed from their
        // saved JSON text, and subject fields that are null are left out.
        private fun uploadBody(value: ArchiveEntity): JsonObject = buildJsonObject {
            put("client_request_id", value.clientRequestId); put("system", value.system); put("artifact_type", "chart"); put("title", value.title)
            put("input", json.parseToJsonElement(value.inputJson)); put("engine_result", json.parseToJsonElement(value.resultJson))
            put("restore_payload", buildJsonObject { put("module", value.system); put("source", "android") }); put("summary", value.summary); put("source_module", "android"); put("subject_scope", value.subjectScope)
            value.subjectId?.let { put("subject_id", it) }; value.subjectDisplayName?.let { put("subject_display_name", it) }; value.subjectType?.let { put("subject_type", it) }
        }
}
