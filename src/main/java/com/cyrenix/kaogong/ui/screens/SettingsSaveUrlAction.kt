/*
 * Stores the url field's current text, unchanged, as the server override and then raises the saved
 * flag.
 */
package com.cyrenix.kaogong.ui.screens

import androidx.compose.runtime.MutableState
import com.cyrenix.kaogong.data.session.SessionStore

class SettingsSaveUrlAction(
    private val session: SessionStore,
    private val url: MutableState<String>,
    private val saved: MutableState<Boolean>
) {
    /**
     * If the store write throws, saved is left unchanged.
     */
    suspend fun run() {
        session.setServerOverride(url.value)
        saved.value = true
    }
}
