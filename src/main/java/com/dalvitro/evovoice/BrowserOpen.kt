/*
 * Opens the URL through the passed start function; only ActivityNotFoundException yields false,
 * while other exceptions propagate to the caller.
 */
package com.dalvitro.evovoice

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri

/** Intent 開啟動作回報是否成功。可測以注入替身 startActivity。 */
fun tryOpenBrowser(url: String, start: (Intent) -> Unit): Boolean = try {
    start(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    true
} catch (exception: ActivityNotFoundException) {
    false
}
