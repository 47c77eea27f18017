/*
 * Drives an AI chat screen by resolving a conversation on creation, then filling the observable
 * message list. It loads an existing conversation, opens one about a question, or requests study
 * advice for the session's subject. Follow-ups and ratings change the list first and undo the
 * change if the request fails. A shared loading flag blocks overlapping sends, and failures land
 * in error; the quota error code also sets quotaExceeded.
 */
package com.cyrenix.kaogong.ui.screens

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.cyrenix.kaogong.App
import com.cyrenix.kaogong.data.net.AiAdviceReq
import com.cyrenix.kaogong.data.net.AiFollowReq
import com.cyrenix.kaogong.data.net.AiMsg
import com.cyrenix.kaogong.data.net.AiQuestionReq
import com.cyrenix.kaogong.data.net.AiRateReq
import com.cyrenix.kaogong.data.net.ApiException
import com.cyrenix.kaogong.data.net.ApiService
import com.cyrenix.kaogong.data.net.ErrorCodes
import com.cyrenix.kaogong.data.net.apiCall
import com.cyrenix.kaogong.data.net.userMessage
import kotlinx.coroutines.launch

class AiChatViewModel(
    conversationId: Long?,
    private val questionId: Long?,
    private val exerciseId: Long?,
    private val mode: String?,
) : ViewModel() {
    private val api: ApiService = App.c.api

    /**
     * Stays null until start resolves a conversation, and send does nothing while it is null.
     */
    var convId: Long? by mutableStateOf(conversationId)
        private set
    val messages = mutableStateListOf<AiMsg>()
    var loading by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
    var quotaExceeded by mutableStateOf(false)
        private set

    init {
        start()
    }

    fun start() {
        error = null
        loading = true
        viewModelScope.launch {
            try {
                val cid = convId
                if (cid != null) {
                    messages.clear()
                    messages.addAll(apiCall { api.aiMessages(cid) })
                } else if (questionId != null) {
                    val r = apiCall {
                        api.aiQuestion(AiQuestionReq(questionId, exerciseId, mode ?: "EXPLAIN"))
                    }
                    convId = r.conversationId
                    messages.clear()
                    messages.addAll(apiCall { api.aiMessages(r.conversationId) })
                } else if (mode == "STUDY_ADVICE") {
                    // A missing subject fails with code 0, so handle shows the message without
                    // marking the quota as exceeded.
                    val sid = App.c.session.subjectId.value
                        ?: throw ApiException(0, "请先选择科目")
                    val r = apiCall { api.aiAdvice(AiAdviceReq(sid)) }
                    convId = r.conversationId
                    messages.clear()
                    messages.addAll(apiCall { api.aiMessages(r.conversationId) })
                }
            } catch (e: Exception) {
                handle(e)
            } finally {
                loading = false
            }
        }
    }

    fun send(text: String) {
        val cid = convId ?: return
        // Because start also holds loading, nothing can be sent while history is still loading or
        // a reply is pending.
        if (text.isBlank() || loading) return
        loading = true
        error = null
        // The placeholder is shown at once and removed by equality if the request fails; on
        // success it stays and the reply is appended after it.
        val optimistic = AiMsg(id = -System.currentTimeMillis(), role = "USER", content = text.trim())
        messages.add(optimistic)
        viewModelScope.launch {
            try {
                val reply = apiCall { api.aiFollow(cid, AiFollowReq(text.trim())) }
                messages.add(reply)
            } catch (e: Exception) {
                messages.remove(optimistic)
                handle(e)
            } finally {
                loading = false
            }
        }
    }

    fun rate(m: AiMsg, rating: Int) {
        val idx = messages.indexOfFirst { it.id == m.id }
        if (idx < 0) return
        messages[idx] = m.copy(rating = rating)
        viewModelScope.launch {
            runCatching { apiCall { api.aiRate(m.id, AiRateReq(rating)) } }
                .onFailure { messages[idx] = m; error = it.userMessage() }
        }
    }

    private fun handle(e: Exception) {
        // Nothing in this class resets quotaExceeded once it is set.
        if (e is ApiException && e.code == ErrorCodes.AI_QUOTA) quotaExceeded = true
        error = e.userMessage()
    }
}
