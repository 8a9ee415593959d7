/*
 * Robolectric tests for the two home screens. A shared helper marks the privacy policy accepted,
 * builds the given home activity and clicks its three buttons, pairing each click with the intent
 * it starts. It then checks that the debug view is hidden and presses back once. Each test starts
 * from that state: one checks the banner pager of HomeActivity, and another swaps the security
 * manager so that a second back press, which would end the process, throws instead and is caught.
 */
package com.dordevex.picsstitch.home

import android.app.Activity
import android.view.View
import androidx.viewpager.widget.ViewPager
import app.ViewIds
import com.dordevex.picsstitch.R
import com.dordevex.picsstitch.home.activity.HomeActivity
import com.dordevex.picsstitch.home.activity.HomeActivity2
import com.dordevex.picsstitch.latestToast
import com.dordevex.picsstitch.pick.PickImageActivity
import com.dordevex.picsstitch.setting.SettingsActivity
import com.dordevex.picsstitch.waitFor
import java.security.Permission
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import policy.prefs.PolicyPrefs

@RunWith(RobolectricTestRunner::class)
class HomeTest {

    /** Opens the screen after the policy was accepted, and checks its buttons, back and debug. */
    private fun <T : Activity> checkButtons(type: Class<T>): T {
        // Must run before the build: PolicyTest shows that once the policy is accepted the home
        // screen starts nothing by itself, so the started-activity queue holds only the intents
        // from the button clicks.
        PolicyPrefs.markPolicyAccepted()
        val activity = Robolectric.buildActivity(type).setup().get()
        // Each click is read back right away, so the list keeps the button order; settings carries
        // no type extra, hence the null.
        val started = listOf(ViewIds.selectMultiple, ViewIds.selectLong, ViewIds.settings).map {
            activity.findViewById<View>(it).performClick()
            // nextStartedActivity takes the oldest recorded intent; the non-null assertion on
            // component fails the test if a click started an implicit intent.
            shadowOf(activity).nextStartedActivity.let { intent -> intent.component!!.className to intent.getStringExtra("type") }
        }
        assertEquals(
            listOf(
                PickImageActivity::class.java.name to "multiple",
                PickImageActivity::class.java.name to "long",
                SettingsActivity::class.java.name to null
            ),
            started
        )
        assertEquals(View.GONE, activity.findViewById<View>(ViewIds.debug).visibility)
        // This first press opens the two-second window that aSecondBackWithinTwoSecondsEndsTheApp
        // relies on.
        activity.onBackPressed()
        // The first press only shows the toast and does not finish the activity.
        waitFor { latestToast() == "再按一次退出" }
        return activity
    }

    @Test
    fun launcherHomeOpensPickingBothWaysAndSettings() {
        checkButtons(HomeActivity2::class.java)
    }

    @Test
    fun bannerHomeHasTheSameButtonsOverAnEndlessScaledPagerThatStepsOnAttach() {
        val activity = checkButtons(HomeActivity::class.java)
        val pager = activity.findViewById<ViewPager>(R.id.vp)
        // Int.MAX_VALUE pages make the pager effectively endless in both directions from its start
        // item.
        assertEquals(Int.MAX_VALUE, pager.adapter!!.count)
        waitFor { pager.currentItem == 4 * 100 }
        val scales = (0 until pager.childCount).map { pager.getChildAt(it).scaleX }
        // Sorted, so child order does not matter: four side pages scaled down to 0.7 and one
        // centered page at full size.
        assertEquals(listOf(0.7f, 0.7f, 0.7f, 0.7f, 1f), scales.sorted())
    }

    @Test
    fun aSecondBackWithinTwoSecondsEndsTheApp() {
        val activity = checkButtons(HomeActivity2::class.java)
        // Every permission check passes, but System.exit turns into a SecurityException carrying
        // the status, so the test JVM keeps running.
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(permission: Permission) {}
            override fun checkExit(status: Int) = throw SecurityException("exit $status")
        })
        try {
            // This press falls inside the window opened by the press in checkButtons.
            activity.onBackPressed()
            fail("the app did not end")
        } catch (exit: SecurityException) {
            // The message shows that the app exits with status 0.
            assertEquals("exit 0", exit.message)
        } finally {
            // Reset in finally, so a failed assertion does not leave the throwing manager in place
            // for later tests.
            System.setSecurityManager(null)
        }
    }
}
