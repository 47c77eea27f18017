/*
 * Keeps the login tokens, chosen subject, privacy consent and server override in Preferences
 * DataStore, and mirrors them in memory fields and state flows for readers. Call load() first to
 * fill the in-memory copies from disk; until then tokens is null and the flows hold their
 * defaults. The setters mostly update memory before awaiting the disk write. clear() ends the
 * session and, only when given a reason, emits a one-shot expiry event.
 */
package com.cyrenix.kaogong.data.session

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first

/**
 * 本地会话缓存（登录态 + 偏好）。
 * 登录态失效通过 [sessionExpired] 通知 UI。
 */
class SessionStore(private val context: Context) {

    data class Tokens(val access: String, val refresh: String, val userId: Long)

    /** DataStore 中使用的键 */
    private object K {
        val access = stringPreferencesKey("access")
        val refresh = stringPreferencesKey("refresh")
        val userId = longPreferencesKey("user_id")
        val subject = longPreferencesKey("subject_id")
        val privacy = booleanPreferencesKey("privacy_agreed")
        val server = stringPreferencesKey("server_override")
    }

    private val _subjectId = MutableStateFlow<Long?>(null)
    val subjectId: StateFlow<Long?> = _subjectId

    private val _privacyAgreed = MutableStateFlow(false)
    val privacyAgreed: StateFlow<Boolean> = _privacyAgreed

    private val _loggedIn = MutableStateFlow(false)
    val loggedIn: StateFlow<Boolean> = _loggedIn

    /** 登录态失效事件，携带失效原因 */
    private val _sessionExpired = MutableSharedFlow<String>(extraBufferCapacity = 1)
    /**
     * With no replay, an event emitted while nothing collects is lost; the one-slot buffer lets
     * tryEmit succeed once for a slow collector.
     */
    val sessionExpired: SharedFlow<String> = _sessionExpired

    /**
     * Volatile, so that other threads see the latest value written by load, saveTokens or clear.
     */
    @Volatile
    var tokens: Tokens? = null
        private set

    @Volatile
    var serverOverride: String? = null
        private set

    suspend fun load() {
        val prefs = context.dataStore.data.first()
        val access = prefs[K.access]
        val refresh = prefs[K.refresh]
        // Tokens are built only when both the access and refresh keys are stored; a missing user
        // id becomes 0.
        tokens = if (access != null && refresh != null) {
            Tokens(access, refresh, prefs[K.userId] ?: 0L)
        } else null
        _loggedIn.value = tokens != null
        // If no subject was ever saved, this is null.
        _subjectId.value = prefs[K.subject]
        _privacyAgreed.value = prefs[K.privacy] ?: false
        serverOverride = prefs[K.server]
    }

    suspend fun saveTokens(t: Tokens) {
        tokens = t
        context.dataStore.edit {
            it[K.access] = t.access
            it[K.refresh] = t.refresh
            it[K.userId] = t.userId
        }
        // loggedIn turns true only after the write finishes, although tokens was already set
        // before it.
        _loggedIn.value = true
    }

    suspend fun clear(reason: String? = null) {
        tokens = null
        context.dataStore.edit {
            it.remove(K.access)
            it.remove(K.refresh)
            it.remove(K.userId)
        }
        _loggedIn.value = false
        // 仅在给出原因时才发出失效通知
        if (reason != null) _sessionExpired.tryEmit(reason)
    }

    suspend fun setSubject(id: Long) {
        _subjectId.value = id
        context.dataStore.edit { it[K.subject] = id }
    }

    suspend fun agreePrivacy() {
        _privacyAgreed.value = true
        context.dataStore.edit { it[K.privacy] = true }
    }

    suspend fun setServerOverride(url: String?) {
        serverOverride = url
        context.dataStore.edit {
            // A null or blank URL removes the stored key, but the field keeps a blank value until
            // the next load turns it into null.
            if (url.isNullOrBlank()) it.remove(K.server)
            else it[K.server] = url
        }
    }
}
