package com.dordevex.picsstitch

import android.os.Looper
import com.google.firebase.analytics.FirebaseAnalytics
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** The events that the analytics stand-in logged, each as "name {key=value, ...}". */
fun analyticsEvents(): List<String> = ShadowLog.getLogsForTag(FirebaseAnalytics.TAG).map { it.msg }

/** Runs the main looper until the condition holds, for work that finishes on other threads. */
fun waitFor(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}
