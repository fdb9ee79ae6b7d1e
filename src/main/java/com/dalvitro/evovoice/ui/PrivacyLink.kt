package com.dalvitro.evovoice.ui

import com.dalvitro.evovoice.auth.AuthProfile

/**
 * 隐私政策链接选择：
 * 个人档取 personal，组织档取 org；档位未知时优先 personal，为空白则取 org。
 * 仅渲染 https:// 链接，其它视为待配置 → 返回 null。
 * 纯函数。
 */
object PrivacyLink {
    fun pick(profile: AuthProfile?, personal: String, org: String): String? {
        val raw = when (profile) {
            AuthProfile.ORGANIZATION -> org
            AuthProfile.PERSONAL -> personal
            else -> if (personal.isNotBlank()) personal else org
        }.trim()
        // Trimming runs first, so padded https links still pass; blank or non-https values, http
        // included, give null.
        return raw.takeIf { it.startsWith("https://") }
    }
}
