/*
 * Backs the "Me" tab with Compose-observable profile, subjects, feedback message and pending
 * update, each set from coroutines in viewModelScope. Every action calls the API through apiCall
 * and, on any exception, puts e.userMessage() into message instead of throwing. Profile edits call
 * load() afterwards so the shown profile matches the server, while password change and logout end
 * by clearing the session.
 */
package com.cyrenix.kaogong.ui.screens

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.cyrenix.kaogong.App
import com.cyrenix.kaogong.data.net.ChangePasswordReq
import com.cyrenix.kaogong.data.net.Profile
import com.cyrenix.kaogong.data.net.Subject
import com.cyrenix.kaogong.data.net.UpdateProfileReq
import com.cyrenix.kaogong.data.net.VersionInfo
import com.cyrenix.kaogong.data.net.apiCall
import com.cyrenix.kaogong.data.net.userMessage
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** 「我的」Tab 的数据与操作。*/
class MeViewModel : ViewModel() {
    private val container = App.c

    var profile by mutableStateOf<Profile?>(null)
        private set
    var subjects by mutableStateOf<List<Subject>>(emptyList())
        private set

    /** 操作反馈。*/
    var message by mutableStateOf<String?>(null)

    /** 版本更新（null=未检查/已最新）。*/
    var update by mutableStateOf<VersionInfo?>(null)

    /**
     * Runs on construction, so the screen gets data without calling load itself.
     */
    init { load() }

    fun load() = viewModelScope.launch {
        try {
            profile = apiCall { container.api.me() }
            // Subjects are fetched only while the list is still empty, so later reloads refresh
            // just the profile.
            if (subjects.isEmpty()) subjects = apiCall { container.api.subjects() }
        } catch (e: Exception) { message = e.userMessage() }
    }

    fun setNickname(n: String) = viewModelScope.launch {
        try {
            apiCall { container.api.updateProfile(UpdateProfileReq(nickname = n.trim())) }
            // load() starts its own coroutine and returns at once, so "已保存" is set first and a
            // failing reload then replaces it with the error.
            load(); message = "已保存"
        } catch (e: Exception) { message = e.userMessage() }
    }

    fun setSubject(id: Long) = viewModelScope.launch {
        try {
            apiCall { container.api.updateProfile(UpdateProfileReq(targetSubjectId = id)) }
            // The local session subject changes only after the server accepted the update.
            container.session.setSubject(id)
            load()
        } catch (e: Exception) { message = e.userMessage() }
    }

    /** 改密成功后清除会话 -> 重新登录（onDone 在清除后调用）。*/
    fun changePassword(old: String, new: String, onDone: () -> Unit) = viewModelScope.launch {
        // Checked before any request: 5 characters is rejected, while 6 and 32 pass.
        if (new.length !in 6..32) { message = "新密码长度为 6-32 位"; return@launch }
        try {
            apiCall { container.api.changePassword(ChangePasswordReq(old, new)) }
            // onDone runs after the session is cleared, and never if the request threw.
            container.session.clear("密码已修改，请重新登录")
            onDone()
        } catch (e: Exception) { message = e.userMessage() }
    }

    fun checkUpdate() = viewModelScope.launch {
        try {
            val v = apiCall { container.api.version(1) }
            if (v.hasUpdate) update = v else message = "已是最新版本（0.1.0）"
        } catch (e: Exception) { message = e.userMessage() }
    }

    fun logout() = viewModelScope.launch {
        val refresh = container.session.tokens?.refresh
        // A failed logout request is swallowed, so the session is still cleared locally; with no
        // refresh token no request is sent.
        runCatching { if (refresh != null) apiCall { container.api.logout(mapOf("refreshToken" to refresh)) } }
        container.session.clear("已退出登录")
    }
}
