/*
 * Fetches the history list on creation and exposes it as Compose-observable UiState that only this
 * class updates. Calling load again restarts the request.
 */
package com.cyrenix.kaogong.ui.screens

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.cyrenix.kaogong.App
import com.cyrenix.kaogong.data.net.HistoryItem
import com.cyrenix.kaogong.data.net.apiCall
import com.cyrenix.kaogong.data.net.userMessage
import com.cyrenix.kaogong.ui.components.UiState
import kotlinx.coroutines.launch

class HistoryViewModel : ViewModel() {
    var state by mutableStateOf<UiState<List<HistoryItem>>>(UiState.Loading); private set
    init { load() }
    fun load() {
        // Reset before launching so a retry shows loading instead of stale data or an old error.
        state = UiState.Loading
        viewModelScope.launch {
            // Any Exception becomes an Error carrying its userMessage text.
            state = try { UiState.Ok(apiCall { App.c.api.history() }) }
            catch (e: Exception) { UiState.Error(e.userMessage()) }
        }
    }
}
