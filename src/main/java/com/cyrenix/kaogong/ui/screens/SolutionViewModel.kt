/*
 * Loads the solution items for one id, or only the wrong ones, and copies each question's favorite
 * flag and note into observable maps keyed by question id. The screen can then edit these maps
 * without reloading. Favorite toggles, note saves and feedback run through QuestionActions in
 * viewModelScope, and each outcome is reported as short text in message.
 */
package com.cyrenix.kaogong.ui.screens

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.cyrenix.kaogong.App
import com.cyrenix.kaogong.data.net.SolutionItem
import com.cyrenix.kaogong.data.net.userMessage
import com.cyrenix.kaogong.ui.components.UiState
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class SolutionViewModel(private val id: Long, private val onlyWrong: Boolean) : ViewModel() {
    var state: UiState<List<SolutionItem>> by mutableStateOf(UiState.Loading)
        private set
    val favorites = mutableStateMapOf<Long, Boolean>()
    val notes = mutableStateMapOf<Long, String>()
    var message: String? by mutableStateOf(null)
    private val actions = QuestionActions()

    init {
        load()
    }

    fun load() {
        state = UiState.Loading
        viewModelScope.launch {
            state = try {
                val list = App.c.exercises.solutions(id, onlyWrong)
                // The maps are filled before state becomes Ok, so a rendered item already has its
                // entries. A null note is stored as an empty string.
                list.forEach {
                    favorites[it.question.id] = it.favorited
                    notes[it.question.id] = it.note ?: ""
                }
                UiState.Ok(list)
            } catch (e: Exception) {
                UiState.Error(e.userMessage())
            }
        }
    }

    fun toggleFavorite(qid: Long) {
        // A missing entry counts as not favorited, so the first toggle sets true.
        val to = favorites[qid] != true
        favorites[qid] = to
        viewModelScope.launch {
            try {
                actions.setFavorite(qid, to)
                message = if (to) "已收藏" else "已取消收藏"
            } catch (e: Exception) {
                // Roll back the change made before the request.
                favorites[qid] = !to
                message = e.userMessage()
            }
        }
    }

    fun saveNote(qid: Long, text: String): Job = viewModelScope.launch {
        try {
            actions.saveNote(qid, text)
            // The local note is updated, trimmed, only after the save succeeds.
            notes[qid] = text.trim()
            message = "笔记已保存"
        } catch (e: Exception) {
            message = e.userMessage()
        }
    }

    fun feedback(qid: Long, category: String, text: String): Job = viewModelScope.launch {
        try {
            actions.feedback(qid, category, text)
            message = "感谢反馈，我们会尽快核实"
        } catch (e: Exception) {
            message = e.userMessage()
        }
    }

}
