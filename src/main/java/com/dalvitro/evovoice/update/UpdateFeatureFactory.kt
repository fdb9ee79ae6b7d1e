package com.dalvitro.evovoice.update

import android.app.Activity
import android.content.Context

/**
 * Builds the feature with default URL, HTTP, installer and signing.
 */
fun createUpdateFeature(activity: Activity): UpdateFeature = InstallUpdateFeature(activity)

/** The version code of the package as installed, which every update check compares with. */
internal fun installedVersionCode(context: Context): Int =
    context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode.toInt()
