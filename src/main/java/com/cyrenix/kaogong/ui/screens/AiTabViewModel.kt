/*
 * Loads the AI tab's quota and conversation list on creation and exposes them as Compose state
 * that the screen reads; calling load again refreshes both.
 */
package com.cyrenix.kaogong.ui.screens

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.cyrenix.kaogong.App
import com.cyrenix.kaogong.data.net.AiConversation
import com.cyrenix.kaogong.data.net.AiQuota
import com.cyrenix.kaogong.data.net.apiCall
import com.cyrenix.kaogong.data.net.userMessage
import com.cyrenix.kaogong.ui.components.UiState
import kotlinx.coroutines.launch

/**
 * AI 底部 Tab 的 ViewModel —— 拉对话列表 + 配额。
 */
class AiTabViewModel : ViewModel() {
    /**
     * This starts as Loading and load never sets it back, so a refresh keeps the previous list or
     * error showing until the new result arrives.
     */
    var state: UiState<List<AiConversation>> by mutableStateOf(UiState.Loading); private set
    // 配额加载失败则不显示配额，不阻塞列表。
    var quota: AiQuota? by mutableStateOf(null); private set

    init { load() }

    fun load() {
        viewModelScope.launch {
            // The quota call is awaited first, so the list request starts only after it; a quota
            // failure is swallowed and keeps any earlier quota.
            runCatching { apiCall { App.c.api.aiQuota() } }.onSuccess { quota = it }
            state = try {
                UiState.Ok(apiCall { App.c.api.aiConversations() })
            } catch (e: Exception) {
                UiState.Error(e.userMessage())
            }
        }
    }
}
