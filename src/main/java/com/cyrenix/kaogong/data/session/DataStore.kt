package com.cyrenix.kaogong.data.session

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStoreFile
import java.util.WeakHashMap

private val stores = WeakHashMap<Context, DataStore<Preferences>>()

/** 会话偏好存储：每个 Application 一个实例（测试中每个用例都有新的 Application） */
val Context.dataStore: DataStore<Preferences>
    get() = synchronized(stores) {
        stores.getOrPut(applicationContext) {
            PreferenceDataStoreFactory.create { applicationContext.preferencesDataStoreFile("session") }
        }
    }
