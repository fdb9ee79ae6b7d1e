package com.dalvitro.evovoice.push

import android.content.Context
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions

/// Android 上的 Firebase 初始化。
object PushFirebase {
    /// 若還沒有 default app，就用 [settings] 建立它。
    ///
    /// 回 **true** 表示已有 default Firebase app（初始化成功，或早已存在）。
    /// 回 **false** 表示設定不完整或初始化失敗。
    fun initialize(
        context: Context,
        settings: FirebaseSettings,
        init: (Context, FirebaseSettings) -> Boolean = ::initFirebase
    ): Boolean {
        // Incomplete settings return false before init runs.
        if (!settings.complete) return false
        return try {
            // 初始化失敗時不讓 app crash，只回 false。
            init(context, settings)
        } catch (_: Exception) {
            false
        } catch (_: LinkageError) {
            false
        }
    }

    /// 問 [FirebaseApp] 是否已有任何 app；出錯時回 false。
    internal fun isReady(context: Context): Boolean = try {
        // This is true for any registered app, not only the default one.
        FirebaseApp.getApps(context).isNotEmpty()
    } catch (_: Exception) {
        false
    } catch (_: LinkageError) {
        false
    }

    private fun initFirebase(context: Context, settings: FirebaseSettings): Boolean {
        // 若已有 default app，就別蓋掉它。
        if (FirebaseApp.getApps(context).isNotEmpty()) return true
        val options = FirebaseOptions.Builder()
            .setApplicationId(settings.appId)
            .setApiKey(settings.apiKey)
            .setProjectId(settings.projectId)
            .setGcmSenderId(settings.senderId)
            .build()
        // A null from initializeApp is reported as failure.
        return FirebaseApp.initializeApp(context, options) != null
    }
}
