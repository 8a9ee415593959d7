/*
 * Checks two things: a logged event carries the name of the currently resumed activity and the
 * version fields next to its own parameters, and the Firebase app that Instances hands out is the
 * default instance.
 */
package com.dordevex.picsstitch

import android.os.Bundle
import app.util.AnalyticsHelper
import com.dordevex.picsstitch.setting.SettingsActivity
import com.google.firebase.FirebaseApp
import extensions.firebase.Instances
import extensions.firebase.getFirebaseApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AnalyticsTest {

    @Test
    fun eventsCarryTheResumedScreenAndTheVersionParameters() {
        // After setup the settings screen is the resumed one, so its name fills currentActivity.
        Robolectric.buildActivity(SettingsActivity::class.java).setup()
        AnalyticsHelper.logEvent("选择背景", Bundle().apply { putString("背景", "3") })
        assertEquals(
            "选择背景 {currentActivity=SettingsActivity, version_code=13, version_name=1.3, 背景=3}",
            analyticsEvents().last()
        )
    }

    @Test
    fun theFirebaseAppIsTheDefaultOne() {
        assertSame(FirebaseApp.getInstance(), Instances.getFirebaseApp())
    }
}
