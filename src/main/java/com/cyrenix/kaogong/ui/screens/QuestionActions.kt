/*
 * Sends favorite, note and feedback requests for a question, each through apiCall; every method
 * suspends, so callers must run it in a coroutine.
 */
package com.cyrenix.kaogong.ui.screens

import com.cyrenix.kaogong.App
import com.cyrenix.kaogong.data.net.ApiService
import com.cyrenix.kaogong.data.net.FeedbackReq
import com.cyrenix.kaogong.data.net.NoteReq
import com.cyrenix.kaogong.data.net.apiCall

/** 做题页辅助动作：收藏/笔记/纠错。 */
class QuestionActions {
    private val api: ApiService = App.c.api

    suspend fun setFavorite(qid: Long, fav: Boolean) {
        apiCall { if (fav) api.favorite(qid) else api.unfavorite(qid) }
    }

    // A blank note deletes the stored one
    suspend fun saveNote(qid: Long, content: String) {
        // Non-blank content is saved trimmed.
        apiCall { if (content.isBlank()) api.deleteNote(qid) else api.saveNote(qid, NoteReq(content.trim())) }
    }

    suspend fun feedback(qid: Long, category: String, content: String) {
        // Only the content is trimmed; the category is sent exactly as given.
        apiCall { api.feedback(qid, FeedbackReq(category, content.trim())) }
    }
}
