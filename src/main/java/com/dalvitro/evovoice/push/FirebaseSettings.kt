package com.dalvitro.evovoice.push

/// Firebase 初始化所需的設定。
class FirebaseSettings(
    /** Firebase 的應用程式 ID。 */
    val appId: String,
    /** Firebase 的 API key。 */
    val apiKey: String,
    /** Firebase 的專案 ID。 */
    val projectId: String,
    /** Firebase 的 GCM sender ID。 */
    val senderId: String
) {
    /**
     * All four values must be non-blank; otherwise PushFirebase.initialize returns false before
     * Firebase is touched.
     */
    val complete: Boolean get() =
        appId.isNotBlank() && apiKey.isNotBlank() && projectId.isNotBlank() && senderId.isNotBlank()

    companion object {
        /// 建置時固定的設定值。
        fun fromBuild(): FirebaseSettings = FirebaseSettings(
            appId = "YOUR_FIREBASE_APP_ID",
            apiKey = "YOUR_FIREBASE_API_KEY",
            projectId = "YOUR_FIREBASE_PROJECT_ID",
            senderId = "YOUR_FIREBASE_SENDER_ID"
        )
    }

    // 不輸出任何識別碼，只回報旗標。
    override fun toString(): String = "FirebaseSettings(complete=$complete)"
}
