/*
 * Builds the app's singletons once, in dependency order. The session store feeds the network
 * layer, and its API plus the Room database's DAO feed the exercise repository.
 */
package com.cyrenix.kaogong

import android.app.Application
import com.cyrenix.kaogong.data.db.AppDatabase
import com.cyrenix.kaogong.data.net.ApiService
import com.cyrenix.kaogong.data.net.Network
import com.cyrenix.kaogong.data.repo.ExerciseRepository
import com.cyrenix.kaogong.data.session.SessionStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * 简单 DI：AppContainer 持有所有单例依赖。
 */
class AppContainer(app: Application) {

    val session = SessionStore(app)

    val network = Network(session)
    val api: ApiService = network.api

    val db: AppDatabase = AppDatabase.create(app)

    val exercises = ExerciseRepository(api, db.exerciseDao())

    /**
     * SupervisorJob keeps one failed background job from cancelling the others launched in this
     * scope.
     */
    val appScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
}
