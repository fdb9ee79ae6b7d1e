package com.dalvitro.evovoice.project

/**
 * 案件表單的使用者文案鍵。
 *
 * [OPEN] 是表單開頭的 i18n 鍵位，真正譯文由各 locale 提供。
 */
internal object ProjectCopy {
    /**
     * This is a lookup key, not display text; each locale supplies the actual wording.
     */
    const val OPEN: String = "project_request_open"
}
