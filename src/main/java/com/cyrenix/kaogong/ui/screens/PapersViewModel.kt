/*
 * Fetches the papers of one type for the session's current subject into an observable state, and
 * starts a paper exercise on request. Both load and start read the subject from the session and
 * stop early when none is set. busy and message report on start, while state carries load's
 * result.
 */
package com.cyrenix.kaogong.ui.screens

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.cyrenix.kaogong.App
import com.cyrenix.kaogong.AppContainer
import com.cyrenix.kaogong.data.net.PaperItem
import com.cyrenix.kaogong.data.net.apiCall
import com.cyrenix.kaogong.data.net.userMessage
import com.cyrenix.kaogong.ui.components.UiState
import kotlinx.coroutines.launch

class PapersViewModel(
    private val type: String,
) : ViewModel() {
    private val container: AppContainer = App.c
    var state by mutableStateOf<UiState<List<PaperItem>>>(UiState.Loading)
        private set
    var busy by mutableStateOf(false)
        private set
    /**
     * Unlike state and busy, message has a public setter, so callers can reset it to null after
     * showing it.
     */
    var message by mutableStateOf<String?>(null)

    init { load() }

    fun load() {
        // With no subject chosen, no request is sent and state becomes an Error asking to pick a
        // subject.
        val subjectId = container.session.subjectId.value ?: run {
            state = UiState.Error("请先选择科目"); return
        }
        state = UiState.Loading
        viewModelScope.launch {
            state = try {
                // Any exception from the request becomes an Error carrying its user message
                // instead of escaping the coroutine.
                UiState.Ok(apiCall { container.api.papers(subjectId, type) })
            } catch (e: Exception) { UiState.Error(e.userMessage()) }
        }
    }

    fun start(paperId: Long, onCreated: (Long) -> Unit) {
        // Without a subject this returns silently: busy stays false and onCreated is never called.
        val subjectId = container.session.subjectId.value ?: return
        busy = true
        viewModelScope.launch {
            try {
                val id = container.exercises.create(subjectId, "PAPER", paperId)
                onCreated(id)
            } catch (e: Exception) {
                message = e.userMessage()
            } finally {
                // Runs on both success and failure, so busy is always cleared.
                busy = false
            }
        }
    }
}
