package com.meldenor.bro.settings

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * Opens [url] in the browser; [referrer] is passed as the intent's referrer when given. Nothing
 * happens when no app can open it.
 */
fun openUrl(context: Context, url: String, referrer: Uri? = null) {
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
    if (referrer != null) intent.putExtra(Intent.EXTRA_REFERRER, referrer)
    if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    try {
        context.startActivity(intent)
    } catch (_: ActivityNotFoundException) {
    }
}
