package com.dalvitro.evovoice.update

/**
 * Pure router for the update flow: picks the check source by the active
 * [UpdateChannel] and normalizes the result to [UpdateCheck]. Both
 * sources are injected.
 *
 *  - [UpdateChannel.NONE]  → no check at all → [UpdateCheck.unknown].
 *  - [UpdateChannel.PLAY]  → Play In-App Update via [play], mapped by [toCheck].
 *  - [UpdateChannel.URL]   → the [url] check.
 */
class ChannelUpdateChecker(
    private val channel: UpdateChannel,
    private val play: PlayUpdateSource,
    private val url: () -> UpdateCheck,
) {
    fun check(): UpdateCheck = when (channel) {
        // A throwing Play query becomes Unknown, which [toCheck] maps to unknown, so check() does
        // not throw for it.
        UpdateChannel.PLAY -> toCheck(safely { play.query() } ?: PlayUpdateResult.Unknown)
        UpdateChannel.URL -> safely { url() } ?: UpdateCheck.unknown()
        // NONE never calls either source.
        UpdateChannel.NONE -> UpdateCheck.unknown()
    }

    /** Runs [block]; a failing source yields null so the check falls back to unknown. */
    private fun <T> safely(block: () -> T): T? =
        try {
            // LinkageError, such as NoClassDefFoundError, is caught as well as Exception, so a
            // source whose classes fail to load degrades to unknown. Other Errors still propagate.
            block()
        } catch (e: Exception) {
            null
        } catch (e: LinkageError) {
            null
        }

    companion object {
        /** Maps a Play attempt onto the UI-agnostic [UpdateCheck]. */
        fun toCheck(result: PlayUpdateResult): UpdateCheck = when (result) {
            is PlayUpdateResult.Available -> UpdateCheck(
                state = UpdateState.NEWER_AVAILABLE,
                latest = LatestVersion(
                    version = result.versionCode.toString(),
                    // versionCode doubles as the display name and the comparable code.
                    versionCode = result.versionCode,
                ),
            )
            PlayUpdateResult.UpToDate -> UpdateCheck(state = UpdateState.UP_TO_DATE)
            // Play could not tell: report unknown.
            PlayUpdateResult.Unknown -> UpdateCheck.unknown()
        }
    }
}
