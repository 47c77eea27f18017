/*
 * Fetches one announcement for the id given at construction and publishes the result as Compose
 * state for the detail screen.
 */
package com.cyrenix.kaogong.ui.screens

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.cyrenix.kaogong.App
import com.cyrenix.kaogong.data.net.Announcement
import com.cyrenix.kaogong.data.net.apiCall
import com.cyrenix.kaogong.data.net.userMessage
import com.cyrenix.kaogong.ui.components.UiState
import kotlinx.coroutines.launch

/** 公告详情 —— 按 id 拉取单条。 */
class AnnouncementViewModel(private val id: Long) : ViewModel() {
    var state: UiState<Announcement> by mutableStateOf(UiState.Loading); private set
    init { load() }
    fun load() {
        // Resetting first means a retry after Error shows Loading again while the new request
        // runs.
        state = UiState.Loading
        viewModelScope.launch {
            // Any Exception becomes Error with a user-facing message, and state changes only once
            // the call finishes.
            state = try {
                UiState.Ok(apiCall { App.c.api.announcement(id) })
            } catch (e: Exception) {
                UiState.Error(e.userMessage())
            }
        }
    }
}
