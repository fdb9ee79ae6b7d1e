package com.dalvitro.evovoice.push

/**
 * Decides whether to request the notification runtime permission.
 */
object PushPermissionPolicy {

    /** True only when push is enabled, the SDK needs a runtime permission, it is not granted and was never asked. */
    fun shouldAsk(
        pushEnabled: Boolean,
        sdk: Int,
        granted: Boolean,
        alreadyAsked: Boolean,
    ): Boolean {
        return pushEnabled &&
            sdk >= FIRST_RUNTIME_PERMISSION_SDK &&
            !granted &&
            !alreadyAsked
    }

    /**
     * API level 33 is where POST_NOTIFICATIONS became a runtime permission; lower levels never
     * need asking.
     */
    private const val FIRST_RUNTIME_PERMISSION_SDK = 33
}
