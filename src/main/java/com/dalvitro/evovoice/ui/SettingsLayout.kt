/*
 * Declares the settings-page layout contract as constants and renders it as JSON through json().
 * The contract covers sections, connection behavior, the read-only account card, the login page,
 * navigation and atomic layout metrics. List constants reach the JSON through list(). Every scalar
 * (booleans, numbers and single strings) is typed into json() as literal text instead of being
 * read from its constant, so a change to a scalar must be made in both places to keep them in
 * step.
 */
package com.dalvitro.evovoice.ui

/**
 * "更多"页布局契约：结构项、连接能力、账号卡、登录页、导航、原子排版。
 * [json] 输出同一契约的 JSON 文本。
 */
object SettingsLayout {
    // —— role 命名骨架 · 角色→布局 ——
    val ENTRY_POINTS = listOf("nav")
    val SECTIONS = listOf("account", "app", "update", "support", "about", "logout")
    val SUPPORT_ENTRIES = listOf("report")
    const val LOGOUT_CONFIRM = true
    val UPDATE_SWITCHES = listOf("autoDownload", "autoInstall", "notify")

    // —— 连接 ——
    const val MANUAL_RECONNECT_BUTTON = false
    const val AUTO_RECONNECT = true

    // —— 账号（只读）——
    val ACCOUNT_FIELDS = listOf("avatar", "name", "loginId", "email", "org")
    /**
     * Shown in place of a missing account field, and json() writes the same dash literally as
     * emptyMark.
     */
    const val ACCOUNT_EMPTY_MARK = "—"
    const val ACCOUNT_SELF_ONLY = true

    // —— 登录页 ——
    val LOGIN_ELEMENTS = listOf("logo", "appName", "description", "envChip", "error", "loginButton", "footer")
    const val LOGIN_LOGO = "launcher-icon-circle"
    val LOGIN_ENV_CHIPS = listOf("personal", "org", "dev")
    const val LOGIN_RETRY_BUTTON = false
    const val LOGIN_EXTRA_BUTTONS = false
    const val LOGIN_CARD_WIDTH_DP = 380
    const val LOGIN_SIGNUP_OWNER = false
    val LOGIN_SIGNUP_REALMS: List<String> = listOf()
    const val LOGIN_SIGNUP_METHOD = "none"
    const val LOGIN_NAV_BEFORE_LOGIN = false
    val LOGIN_FOOTER_ITEMS = listOf("version", "privacy")
    val LOGIN_ENV_CHIP_LABELS = listOf("common.login.envPersonal", "common.login.envOrg", "common.login.envDev")
    const val LOGIN_APP_BAR_TITLE = false

    // —— 导航 ——
    const val NAV_HEADER_SETTINGS_BUTTON = false
    const val NAV_HEADER_ACCOUNT_BUTTON = false
    /**
     * Mirrored twice in json(), as nav.mobileTabs and as layout.tabs.count, and both are the
     * literal 3.
     */
    const val NAV_MOBILE_TABS = 3
    /**
     * Rendered both as nav.settingsLast true and as layout.tabs.last "settings".
     */
    const val NAV_LAST_IS_SETTINGS = true
    const val NAV_ACTIVE_COLOR = "brand"
    const val NAV_ICONS = "custom-outline-24dp"

    // —— 原子排版 ——
    const val LAYOUT_TOPBAR_HEIGHT = 56
    const val LAYOUT_TOPBAR_TITLE_ALIGN = "start"
    const val LAYOUT_TOPBAR_BACK = "icon"
    const val LAYOUT_TOPBAR_ACTIONS_MAX = 1
    const val LAYOUT_TABS_ACTIVE_STYLE = "pill"
    const val LAYOUT_TABS_HEIGHT = 80
    /**
     * Width and height of the active tab pill, emitted in that order as activePill [64, 32].
     */
    const val LAYOUT_ACTIVE_PILL_WIDTH = 64
    const val LAYOUT_ACTIVE_PILL_HEIGHT = 32
    const val LAYOUT_CONTENT_MAX_WIDTH = 720
    const val LAYOUT_ROW_MIN_HEIGHT = 56
    const val LAYOUT_BUTTON_HEIGHT = 48
    const val LAYOUT_BUTTON_RADIUS = 28
    const val LAYOUT_BUTTON_SECONDARY = "outline"
    /** 三态：loading/error/empty。 */
    const val LAYOUT_STATE_LOADING = "center-progress-text"
    const val LAYOUT_STATE_ERROR = "icon-message-action"
    const val LAYOUT_STATE_EMPTY = "icon-circle-title-desc"
    const val LAYOUT_SHADOW = "none"

    /**
     * Quotes each item and joins the items as a JSON array, so listOf("nav") gives ["nav"] and the
     * empty LOGIN_SIGNUP_REALMS gives []. Items are not escaped, so they must not contain quotes
     * or backslashes.
     */
    private fun list(items: List<String>): String =
        items.joinToString(", ", "[", "]") { "\"$it\"" }

    /** 布局契约的 JSON 文本。 */
    fun json(): String = buildString {
        // The output is two-space indented text that ends in a newline, and the order of appends
        // here fixes the key order in the JSON.
        append("{\n")
        append("  \"entryPoints\": ").append(list(ENTRY_POINTS)).append(",\n")
        append("  \"sections\": ").append(list(SECTIONS)).append(",\n")
        append("  \"supportEntries\": ").append(list(SUPPORT_ENTRIES)).append(",\n")
        append("  \"logoutConfirm\": true,\n")
        append("  \"updateSwitches\": ").append(list(UPDATE_SWITCHES)).append(",\n")
        // The connection pair restates MANUAL_RECONNECT_BUTTON and AUTO_RECONNECT as literals.
        append("  \"connection\": {\"manualReconnectButton\": false, \"autoReconnect\": true},\n")
        append("  \"account\": {\"fields\": ").append(list(ACCOUNT_FIELDS))
        append(", \"emptyMark\": \"—\", \"selfOnly\": true},\n")
        append("  \"login\": {\"elements\": ").append(list(LOGIN_ELEMENTS))
        append(", \"logo\": \"launcher-icon-circle\", \"envChips\": ").append(list(LOGIN_ENV_CHIPS))
        append(", \"retryButton\": false, \"extraButtons\": false, \"cardWidth\": 380,\n")
        append("    \"signupOwner\": false, \"signupRealms\": ").append(list(LOGIN_SIGNUP_REALMS))
        append(", \"signupMethod\": \"none\", \"navBeforeLogin\": false,\n")
        append("    \"footerItems\": ").append(list(LOGIN_FOOTER_ITEMS))
        append(", \"envChipLabels\": ").append(list(LOGIN_ENV_CHIP_LABELS))
        append(", \"appBarTitle\": false},\n")
        append("  \"nav\": {\"mobileTabs\": 3, \"settingsLast\": true, \"activeColor\": \"brand\", \"icons\": \"custom-outline-24dp\",\n")
        append("          \"headerSettingsButton\": false, \"headerAccountButton\": false},\n")
        append("  \"layout\": {\n")
        append("    \"topbar\": {\"height\": 56, \"titleAlign\": \"start\", \"back\": \"icon\", \"actionsMax\": 1},\n")
        append("    \"tabs\": {\"count\": 3, \"last\": \"settings\", \"activeStyle\": \"pill\", \"height\": 80, \"activePill\": [64, 32]},\n")
        // rail has no constant behind it and is always null in the output.
        append("    \"rail\": null,\n")
        append("    \"content\": {\"maxWidth\": 720},\n")
        append("    \"row\": {\"minHeight\": 56},\n")
        append("    \"button\": {\"primary\": {\"height\": 48, \"radius\": 28}, \"secondary\": \"outline\"},\n")
        // The state entries are written as empty, error, loading, which reverses the constant
        // order, but the keys are named, so the order does not change their meaning.
        append("    \"state\": {\"empty\": \"icon-circle-title-desc\", \"error\": \"icon-message-action\", \"loading\": \"center-progress-text\"},\n")
        append("    \"shadow\": \"none\"\n")
        append("  }\n")
        append("}\n")
    }
}
