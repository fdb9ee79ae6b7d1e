package com.dalvitro.evovoice

import android.app.Application

import com.dalvitro.evovoice.push.FirebaseSettings
import com.dalvitro.evovoice.push.PushFirebase

/** 註冊 Firebase push 初始化 */
class EvoVoiceApp : Application() {
    /**
     * Runs once per process before any activity, so push setup precedes every screen.
     */
    override fun onCreate() {
        super.onCreate()
        // 每次 app 開始都帶上 Firebase options 初始化
        PushFirebase.initialize(this, FirebaseSettings.fromBuild())
    }
}
