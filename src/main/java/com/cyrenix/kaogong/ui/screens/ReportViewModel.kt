/*
 * Loads one report by id into an observable UiState for Compose. The fetch starts from init, and
 * load can be called again to retry.
 */
package com.cyrenix.kaogong.ui.screens

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.cyrenix.kaogong.App
import com.cyrenix.kaogong.data.net.Report
import com.cyrenix.kaogong.data.net.userMessage
import com.cyrenix.kaogong.ui.components.UiState
import kotlinx.coroutines.launch

class ReportViewModel(private val id: Long) : ViewModel() {
    var state: UiState<Report> by mutableStateOf(UiState.Loading)
        private set

    init {
        load()
    }

    fun load() {
        // Reset to Loading first so a retry shows progress instead of the previous result or
        // error.
        state = UiState.Loading
        viewModelScope.launch {
            // Any exception becomes an Error carrying e.userMessage().
            state = try {
                UiState.Ok(App.c.exercises.report(id))
            } catch (e: Exception) {
                UiState.Error(e.userMessage())
            }
        }
    }
}
