package com.dalvitro.evovoice.update

/**
 * 发布源 base URL 与签名配置。
 *
 * 源是否可见由 [UpdatePolicy] 判定；不可见时 [baseUrl] 为 null。
 */
object UpdateConfig {

    // 当前接线指向 channel=dev 的 latest 目录。
    val baseUrl: String?
        get() {
            val source = "https://nexus.example/repository/evo-bin-dev/evo-voice/dev/latest"
            // The getter runs on every read, so policy is checked again each time and the value
            // can switch between null and the URL.
            return source.takeIf { UpdatePolicy.visible(it) }
        }

    /** 发布公钥，签名强制。 */
    fun signing() = UpdateSigning(publicKeysB64 = ReleaseKeys.PUBLIC_KEYS_B64, required = true)
}
