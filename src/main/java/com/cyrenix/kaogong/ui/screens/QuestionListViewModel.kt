/*
 * Holds the state for a screen listing either wrong-answer questions (kind "wrong") or favorites
 * (any other kind) for the current subject. load fetches the first batch into items and state. For
 * favorites, loadMoreIfNeed then appends pages of PAGE_SIZE until allLoaded is set. The favorites,
 * notes and selected collections are Compose state read by the UI, and selection is trimmed to ids
 * still listed after each load or removal. Every action runs in viewModelScope and reports success
 * or failure through message.
 */
package com.cyrenix.kaogong.ui.screens

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.cyrenix.kaogong.App
import com.cyrenix.kaogong.AppContainer
import com.cyrenix.kaogong.data.net.QuestionListItem
import com.cyrenix.kaogong.data.net.apiCall
import com.cyrenix.kaogong.data.net.userMessage
import com.cyrenix.kaogong.ui.components.UiState
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class QuestionListViewModel(val kind: String) : ViewModel() {
    private val container: AppContainer = App.c
    var state: UiState<List<QuestionListItem>> by mutableStateOf(UiState.Loading)
        private set
    var refreshing by mutableStateOf(false)
        private set
    var busy by mutableStateOf(false)
        private set
    var message by mutableStateOf<String?>(null)
    val notes = mutableStateMapOf<Long, String>()
    val favorites = mutableStateMapOf<Long, Boolean>()
    private val actions = QuestionActions()
    /** 已加载的全部条目（收藏按页追加）。 */
    val items = mutableStateListOf<QuestionListItem>()
    /** 错题本中勾选的题目 id。 */
    val selected = mutableStateListOf<Long>()
    var allLoaded by mutableStateOf(false)
        private set
    private var page = 1
    private var loadingMore = false

    init {
        load()
    }

    fun load(refresh: Boolean = false) {
        // Without a selected subject nothing is fetched, and the screen shows an error instead of
        // loading forever.
        val sid = container.session.subjectId.value ?: return run { state = UiState.Error("请先选择科目") }
        // A refresh keeps the current list on screen and only sets refreshing, while a plain load
        // switches state to Loading.
        if (refresh) refreshing = true else state = UiState.Loading
        viewModelScope.launch {
            try {
                val list = if (kind == "wrong") apiCall { container.api.wrongQuestions(sid) } else apiCall { container.api.favorites(sid) }
                // Each fetched item is marked favorited on the favorites list and unfavorited on
                // the wrong list, overwriting earlier toggles for those ids.
                list.forEach { favorites[it.question.id] = kind == "favorite" }
                items.clear(); items.addAll(list)
                // Drops selections for questions no longer returned, so the count check in
                // toggleSelectAll still matches items.
                selected.retainAll(list.map { it.question.id })
                // Only favourites page; a page shorter than the page size is the last one.
                page = 1
                allLoaded = kind != "favorite" || list.size < PAGE_SIZE
                state = UiState.Ok(list)
            } catch (e: Exception) {
                // An error replaces the screen only if nothing has loaded yet; after a success it
                // goes to message and the old list stays.
                if (state !is UiState.Ok) state = UiState.Error(e.userMessage()) else message = e.userMessage()
            } finally { refreshing = false }
        }
    }

    fun remove(qid: Long): Job = viewModelScope.launch {
        try {
            if (kind == "wrong") apiCall { container.api.removeWrong(qid) } else apiCall { container.api.unfavorite(qid) }
            val current = state
            // state keeps the last loaded snapshot and items the paged list, so the question is
            // dropped from both.
            if (current is UiState.Ok) state = UiState.Ok(current.data.filterNot { it.question.id == qid })
            items.removeAll { it.question.id == qid }
            selected.remove(qid)
            message = "已移除"
        } catch (e: Exception) { message = e.userMessage() }
    }

    fun toggle(qid: Long) {
        // remove returns false when the id is absent, so one call either unselects or selects.
        if (!selected.remove(qid)) selected.add(qid)
    }

    /** 已全选则全部取消，否则选中全部。 */
    fun toggleSelectAll() {
        val all = items.map { it.question.id }
        // Only counts are compared: with 3 items and 3 selected ids everything is cleared,
        // otherwise the selection is rebuilt to exactly the ids in items.
        if (selected.size == all.size) selected.clear() else { selected.clear(); selected.addAll(all) }
    }

    /** 收藏列表：尚未加载完时取下一页追加到 items；同一时间只取一页。 */
    fun loadMoreIfNeed() {
        // The wrong list always sets allLoaded in load, so it never pages.
        if (allLoaded || loadingMore) return
        val sid = container.session.subjectId.value ?: return
        loadingMore = true
        viewModelScope.launch {
            try {
                val list = apiCall { container.api.favorites(sid, page + 1, PAGE_SIZE) }
                // page advances only after a successful fetch, and the next load resets it to 1.
                page++
                // Ids already shown are skipped; LazyColumn keys must stay unique.
                val known = items.map { it.question.id }.toSet()
                list.filterNot { it.question.id in known }.forEach { items.add(it); favorites[it.question.id] = true }
                allLoaded = list.size < PAGE_SIZE
            } catch (e: Exception) {
                // Stops paging until the next load, so a failing page is not fetched again and again.
                allLoaded = true
                message = e.userMessage()
            } finally { loadingMore = false }
        }
    }

    fun toggleFavorite(qid: Long) {
        // A missing entry counts as not favorited, so the first toggle favorites the question.
        val next = favorites[qid] != true
        // Optimistic update; reverted if the request fails.
        favorites[qid] = next
        viewModelScope.launch {
            try { actions.setFavorite(qid, next) } catch (e: Exception) { favorites[qid] = !next; message = e.userMessage() }
        }
    }

    fun saveNote(qid: Long, t: String): Job = viewModelScope.launch {
        // Unlike favorites, the note is stored locally only after the save succeeds.
        try { actions.saveNote(qid, t); notes[qid] = t; message = "笔记已保存" }
        catch (e: Exception) { message = e.userMessage() }
    }

    fun feedback(qid: Long, cat: String, t: String): Job = viewModelScope.launch {
        try { actions.feedback(qid, cat, t); message = "感谢反馈" }
        catch (e: Exception) { message = e.userMessage() }
    }

    fun redo(onCreated: (Long) -> Unit) {
        val sid = container.session.subjectId.value ?: return
        // busy blocks a second exercise while one is being created and is cleared in finally even
        // on failure.
        if (busy) return
        busy = true
        viewModelScope.launch {
            // Builds a 20-question exercise from the wrong or favorite questions and passes its id
            // to onCreated.
            try { onCreated(container.exercises.create(sid, if (kind == "wrong") "WRONG" else "FAVORITE", count = 20)) }
            catch (e: Exception) { message = e.userMessage() }
            finally { busy = false }
        }
    }

    private companion object { const val PAGE_SIZE = 50 }
}
