@file:JvmName("InstallUpdateFeatureKt")

package com.dalvitro.evovoice.update

import android.app.Activity

/**
 * Builds the feature with default URL, HTTP, installer and signing.
 */
fun createUpdateFeature(activity: Activity): UpdateFeature = InstallUpdateFeature(activity)
