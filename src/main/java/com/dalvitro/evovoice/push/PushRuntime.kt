package com.dalvitro.evovoice.push

import android.content.Context

/**
 * FCM platform boundary; the real implementation is chosen by [create].
 */
interface PushRuntime {
    /** True when push is available for this build. */
    val enabled: Boolean

    /** Fetches the FCM token and passes it to [onToken]. */
    fun fetchToken(onToken: (String) -> Unit)

    companion object {
        // PushFirebase.isReady decides the implementation. When it is false, enabled is false and
        // every registrar operation returns early.
        fun create(context: Context): PushRuntime =
            if (PushFirebase.isReady(context)) FirebasePushRuntime else Disabled
    }

    /** Push disabled: token fetching is a no-op. */
    object Disabled : PushRuntime {
        override val enabled: Boolean get() = false
        /**
         * onToken is never called, so no registration follows.
         */
        override fun fetchToken(onToken: (String) -> Unit) = Unit
    }
}
