// Stand-in for Firebase Analytics (not served here): each event is written to the log under the tag
// FirebaseAnalytics, with its parameters and the default ones, so a run or a test can see it. Nothing
// is sent anywhere.
package com.google.firebase.analytics

import android.os.Bundle
import android.util.Log

class FirebaseAnalytics private constructor() {
    private var defaultParameters = Bundle()

    fun setDefaultEventParameters(parameters: Bundle?) {
        defaultParameters = parameters ?: Bundle()
    }

    /** The event's own parameters win over default ones of the same name. */
    fun logEvent(name: String, parameters: Bundle?) {
        val all = Bundle(defaultParameters)
        parameters?.let { all.putAll(it) }
        val text = all.keySet().sorted().joinToString(", ") { "$it=${all.get(it)}" }
        Log.i(TAG, "$name {$text}")
    }

    companion object {
        const val TAG = "FirebaseAnalytics"
        internal val instance = FirebaseAnalytics()
    }
}
