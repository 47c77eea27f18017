/*
 * Drives a login or registration screen through Compose state. Phone and password are checked
 * locally, then the login or register endpoint is called, the returned tokens are saved and the
 * caller's callback runs. The splash text is fetched once, when the view model is created.
 */
package com.cyrenix.kaogong.ui.screens

import android.os.Build
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.cyrenix.kaogong.App
import com.cyrenix.kaogong.AppContainer
import com.cyrenix.kaogong.data.net.LoginReq
import com.cyrenix.kaogong.data.net.RegisterReq
import com.cyrenix.kaogong.data.net.apiCall
import com.cyrenix.kaogong.data.net.userMessage
import com.cyrenix.kaogong.data.session.SessionStore
import kotlinx.coroutines.launch

class LoginViewModel : ViewModel() {
    private val container: AppContainer = App.c

    var loading by mutableStateOf(false); private set
    var error by mutableStateOf<String?>(null)

    /* 登录页引导语由后台公共配置下发，拿不到就用默认。 */
    var splashText by mutableStateOf("上岸，从每天一练开始"); private set

    init {
        viewModelScope.launch {
            // If the config call fails or returns a blank text, the default text stays.
            runCatching { apiCall { container.api.publicConfig() } }
                .onSuccess { c -> if (c.splashText.isNotBlank()) splashText = c.splashText }
        }
    }

    /** 登录或注册，成功后保存会话并回调。 */
    fun submit(register: Boolean, phone: String, password: String, nickname: String, onOk: () -> Unit) {
        // The phone must be 11 digits starting with 1: 13800000000 passes, 23800000000 fails. A
        // failed check returns before loading is set.
        if (!phone.matches(Regex("^1\\d{10}$"))) { error = "请输入正确的 11 位手机号"; return }
        if (password.length !in 6..32) { error = "密码长度为 6-32 位"; return }
        loading = true; error = null
        viewModelScope.launch {
            try {
                val device = "${Build.MANUFACTURER} ${Build.MODEL}".take(100)
                val auth = if (register) {
                    // A blank nickname is sent as null.
                    apiCall { container.api.register(RegisterReq(phone, password, nickname.ifBlank { null }, device)) }
                } else {
                    apiCall { container.api.login(LoginReq(phone, password, device)) }
                }
                container.session.saveTokens(
                    SessionStore.Tokens(auth.accessToken, auth.refreshToken, auth.userId),
                )
                // This runs only after the tokens are saved, and onOk runs only if both steps
                // succeed.
                container.session.agreePrivacy()
                onOk()
            } catch (e: Exception) {
                // Any failure is shown as a message, and loading is reset in finally.
                error = e.userMessage()
            } finally {
                loading = false
            }
        }
    }
}
