/*
 * Restores the default server address by clearing the stored override, putting the default URL
 * back into the url field and raising the saved flag.
 */
package com.cyrenix.kaogong.ui.screens

import androidx.compose.runtime.MutableState
import com.cyrenix.kaogong.data.net.Network
import com.cyrenix.kaogong.data.session.SessionStore

class SettingsResetUrlAction(
    private val session: SessionStore,
    private val url: MutableState<String>,
    private val saved: MutableState<Boolean>
) {
    /**
     * The store write runs first, so if it throws, neither UI field changes.
     */
    suspend fun run() {
        // Drop the override and show the default server address again
        session.setServerOverride(null)
        url.value = Network.DEFAULT_BASE_URL
        saved.value = true
    }
}
