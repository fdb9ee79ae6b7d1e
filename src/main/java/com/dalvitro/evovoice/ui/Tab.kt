package com.dalvitro.evovoice.ui

/**
 * Tab 导航枚举。
 */
enum class Tab {
    /** 首页。 */
    HOME,

    /** 列表。 */
    LIST,

    /** 设置。 */
    SETTINGS,
}
