/*
 * Application that builds the AppContainer, publishes itself through a static instance, and blocks
 * startup until the session loads. Then, if tokens exist, it syncs pending answers in the
 * background on the container's IO scope and ignores any failure.
 */
package com.cyrenix.kaogong

import android.app.Application
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class App : Application() {
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        instance = this
        container = AppContainer(this)

        // 阻塞等待会话加载完成
        runBlocking {
            container.session.load()
        }
        // 后台：已登录时同步本地待提交的答案（best-effort）
        container.appScope.launch {
            try {
                if (container.session.tokens != null) container.exercises.syncAll()
            } catch (_: Throwable) { /* 失败时忽略 */ }
        }
    }

    companion object {
        lateinit var instance: App
            private set

        /**
         * Reading this before onCreate assigns instance throws, since instance is lateinit.
         */
        val c: AppContainer
            get() = instance.container
    }
}
