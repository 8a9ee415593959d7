package app.util

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import java.lang.ref.WeakReference

object AnalyticsHelper {
    /**
     * Held weakly so a finished activity can still be garbage collected.
     */
    private var currentActivity: WeakReference<Activity>? = null

    /**
     * Analytics instance, set in [init]
     */
    lateinit var firebaseAnalytics: FirebaseAnalytics

    /**
     * Needs init to have run first, or reading the lateinit instance throws. A null bundle becomes
     * an empty one so the activity name can still be added.
     */
    fun logEvent(eventId: String, bundle: Bundle?) {
        val bundleInput = bundle ?: Bundle()

        // Add current activity screen name
        currentActivity?.get()?.let { activity ->
            bundleInput.putString("currentActivity", activity.javaClass.simpleName)
        }
        firebaseAnalytics.logEvent(eventId, bundleInput)
    }

    /**
     * Creates the analytics instance and starts tracking the resumed activity
     */
    fun init(application: Application) {
        firebaseAnalytics = Firebase.analytics
        // Must follow the assignment above, because it reads firebaseAnalytics.
        setVersionEventParameters()

        // Register the activity lifecycle callbacks
        application.registerActivityLifecycleCallbacks(lifecycleCallbacks)
    }

    /**
     * Lifecycle callbacks that remember the resumed activity
     */
    private val lifecycleCallbacks = object : Application.ActivityLifecycleCallbacks {
        // Only a resume changes the reference, so a paused or destroyed activity stays recorded
        // until another one resumes.
        override fun onActivityResumed(activity: Activity) {
            setCurrentActivity(WeakReference(activity))  // Update the current activity when resumed
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            // No action needed here
        }

        override fun onActivityStarted(activity: Activity) {
            // No action needed here
        }

        override fun onActivityPaused(activity: Activity) {
            // No action needed here
        }

        override fun onActivityStopped(activity: Activity) {
            // No action needed here
        }

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
            // No action needed here
        }

        override fun onActivityDestroyed(activity: Activity) {
            // No action needed here
        }
    }
    fun setCurrentActivity(activity: WeakReference<Activity>?) {
        currentActivity = activity
    }

    /**
     * Set versionCode and versionName as default event parameters
     */
    fun setVersionEventParameters() {
        val versionBundle = Bundle()
        // Fixed values, attached to every event logged after this call.
        versionBundle.putInt("version_code", 13)
        versionBundle.putString("version_name", "1.3")
        firebaseAnalytics.setDefaultEventParameters(versionBundle)
    }
}
