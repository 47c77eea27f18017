/*
 * Drives the practice screen. load resolves the subject list and the current subject, then fetches
 * home data and the keypoint tree together and publishes them as one state. switchSubject stores a
 * new subject in the session and reloads. start creates an exercise sheet for the current subject
 * and passes its id to a callback. All of this work runs in viewModelScope, and the results are
 * exposed through Compose state fields.
 */
package com.cyrenix.kaogong.ui.screens

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.cyrenix.kaogong.App
import com.cyrenix.kaogong.AppContainer
import com.cyrenix.kaogong.data.net.ApiException
import com.cyrenix.kaogong.data.net.ErrorCodes
import com.cyrenix.kaogong.data.net.HomeData
import com.cyrenix.kaogong.data.net.KeypointNode
import com.cyrenix.kaogong.data.net.apiCall
import com.cyrenix.kaogong.data.net.userMessage
import com.cyrenix.kaogong.data.net.Subject
import com.cyrenix.kaogong.ui.components.UiState
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * 科目切换 + 知识点树。一次加载同时拿到首页数据与知识点树。
 */
class PracticeViewModel : ViewModel() {
    private val container: AppContainer = App.c

    var subjects: List<Subject> by mutableStateOf(emptyList()); private set
    var state: UiState<Pair<HomeData, List<KeypointNode>>> by mutableStateOf(UiState.Loading)
        private set
    var refreshing by mutableStateOf(false); private set
    /** 建卷进行中，避免重复创建试卷 */
    var busy by mutableStateOf(false); internal set
    /** 开卷失败等提示 */
    var message: String? by mutableStateOf(null)

    init { load() }

    val subjectId: Long? get() = container.session.subjectId.value

    fun load(refresh: Boolean = false) {
        // A refresh keeps the shown content and only raises the refresh flag, while a plain load
        // replaces the content with Loading.
        if (refresh) refreshing = true else state = UiState.Loading
        viewModelScope.launch {
            try {
                // 先拿到科目列表，确定当前科目（优先沿用已选的）
                if (subjects.isEmpty()) subjects = apiCall { container.api.subjects() }
                // Example: the session holds 7 but the list has ids 3 and 5, so sid becomes 3. An
                // empty list throws with code 0.
                val sid = subjectId?.takeIf { id -> subjects.any { it.id == id } }
                    ?: subjects.firstOrNull()?.id
                    ?: throw ApiException(0, "暂无可练习的科目")
                // The session is written only when the resolved id differs from the stored one.
                if (subjectId != sid) container.session.setSubject(sid)

                // Home data and the keypoint tree load in parallel; state changes only after both
                // succeed, and either failure leaves coroutineScope and goes to the catch.
                state = UiState.Ok(coroutineScope {
                    val home = async { apiCall { container.api.home(sid) } }
                    val tree = async { apiCall { container.api.keypoints(sid) } }
                    home.await() to tree.await()
                })
            } catch (e: Exception) {
                // A failed refresh over loaded content keeps that content and reports through
                // message. Any other failure turns state into Error.
                if (refresh && state is UiState.Ok) message = e.userMessage()
                else state = UiState.Error(e.userMessage())
            } finally {
                refreshing = false
            }
        }
    }

    fun switchSubject(id: Long) {
        viewModelScope.launch {
            container.session.setSubject(id)
            // load starts only after setSubject returns, so it reads the new id from the session.
            load()
        }
    }

    /** 开卷：建一张试卷并把返回的 id 交给 onCreated */
    fun start(
        sheetType: String,
        sourceId: Long? = null,
        count: Int? = null,
        onCreated: (Long) -> Unit,
    ) {
        // Nothing happens until a subject is resolved. The busy check stops a second sheet from
        // being created while one is pending.
        val sid = subjectId ?: return
        if (busy) return
        busy = true
        viewModelScope.launch {
            try {
                val id = container.exercises.create(sid, sheetType, sourceId, count)
                // The callback runs only on success, and busy is cleared in finally either way.
                onCreated(id)
            } catch (e: Exception) {
                // 40904：所选范围暂无可练习的题，给个比通用报错更具体的提示
                message = if (e is ApiException && e.code == ErrorCodes.NO_QUESTIONS)
                    "这里暂时没有可练习的题目" else e.userMessage()
            } finally { busy = false }
        }
    }
}
