/*
 * Weakly tracks the most recently created activity so requestExit can finish it and remove its
 * task.
 */
package com.meldenor.bro

import android.app.Activity

import java.lang.ref.WeakReference

object AppExitSignal {
    private var current: WeakReference<Activity>? = null

    fun onActivityCreated(activity: Activity) {
        current = WeakReference(activity)
    }

    fun onActivityDestroyed(activity: Activity) {
        // If a different activity is destroyed, the newer reference stays in place.
        if (current?.get() === activity) current = null
    }

    fun requestExit() {
        current?.get()?.finishAndRemoveTask()
    }
}
