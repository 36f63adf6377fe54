/*
 * Keeps the access token and its owner in AES-encrypted SharedPreferences, along with a set of
 * owners whose local data still needs cleanup. All public methods synchronize on the store. The
 * sessionWriteFailed flag is raised around each credential write, so after a failed write
 * session() and load() return null for the rest of the process. Read failures yield null, while
 * failed writes or unreadable cleanup sets throw ApiException.SecureStorageUnavailable.
 */
package com.branovio.xuanji.core.storage

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.branovio.xuanji.core.network.ApiException

class TokenStore(openPreferences: () -> SharedPreferences) {
    constructor(context: Context) : this({
        val app = context.applicationContext
        val master = MasterKey.Builder(app).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
        EncryptedSharedPreferences.create(
            app,
            "branovio_secure_prefs",
            master,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    })

    @Synchronized
    fun saveSession(token: String, owner: String) {
        // The owner needs text after the user: prefix; user:a passes, and user: alone fails the
        // length check.
        require(token.isNotBlank() && owner.startsWith("user:") && owner.length > 5)
        // 在新值提交成功前维持 sessionWriteFailed 屏障；提交失败时屏障保持打开。
        sessionWriteFailed = true
        secureWrite { prefs.edit().putString(KEY_ACCESS_TOKEN, token).putString("owner", owner).commit() }
        sessionWriteFailed = false
    }

    @Synchronized
    fun session(): Pair<String, String>? = if (sessionWriteFailed) null else readCredential {
        val token = prefs.getString(KEY_ACCESS_TOKEN, null)?.takeIf(String::isNotBlank)
        val owner = prefs.getString("owner", null)?.takeIf { it.startsWith("user:") && it.length > 5 }
        if (token != null && owner != null) token to owner else null
    }

    @Synchronized
    fun load(): String? = if (sessionWriteFailed) null else readCredential {
        prefs.getString(KEY_ACCESS_TOKEN, null)?.takeIf(String::isNotBlank)
    }

    @Synchronized
    fun delete() {
        // remove/commit 失败时 sessionWriteFailed 保持为 true，本进程内不再读出会话。
        sessionWriteFailed = true
        secureWrite { prefs.edit().remove(KEY_ACCESS_TOKEN).remove("owner").commit() }
        sessionWriteFailed = false
    }

    @Synchronized
    fun markAccountErased(owner: String) {
        // While the flag is raised session() returns null, so the stored credentials are then left
        // in place here.
        val active = session()?.second
        if (active == owner) sessionWriteFailed = true
        val pending = pendingCleanupOwners() + owner
        secureWrite {
            val edit = prefs.edit().putStringSet("pending_cleanup_owners", pending)
            // Credentials are removed in the same commit that records the owner for cleanup, so
            // both take effect or neither does.
            if (active == owner) edit.remove(KEY_ACCESS_TOKEN).remove("owner")
            edit.commit()
        }
        if (active == owner) sessionWriteFailed = false
    }

    @Synchronized
    fun pendingCleanupOwners(): Set<String> = requireStorage {
        prefs.getStringSet("pending_cleanup_owners", emptySet())?.toSet().orEmpty()
    }

    @Synchronized
    fun finishCleanup(owner: String) {
        val owners = pendingCleanupOwners() - owner
        secureWrite { prefs.edit().putStringSet("pending_cleanup_owners", owners).commit() }
    }

    private inline fun <T> readCredential(block: () -> T): T? = try { block() } catch (_: Exception) { null }

    private inline fun <T> requireStorage(block: () -> T): T = try {
        block()
    } catch (_: Exception) {
        throw ApiException.SecureStorageUnavailable
    }

    private inline fun secureWrite(block: () -> Boolean) {
        // A commit returning false and any thrown exception both surface as
        // SecureStorageUnavailable.
        requireStorage { if (!block()) throw ApiException.SecureStorageUnavailable }
    }

    companion object {
        private const val KEY_ACCESS_TOKEN = "com.branovio.xuanji.auth.access-token"
    }

    // 写入未完成或失败期间不得读出看似可信的 token/owner。
    private var sessionWriteFailed = false
    /**
     * The opener first runs on first access; if it throws, lazy runs it again on the next access.
     */
    private val prefs: SharedPreferences by lazy(openPreferences)
}
