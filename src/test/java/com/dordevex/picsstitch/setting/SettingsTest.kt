/*
 * Checks the settings screen. The cache row empties the app's external files directory, nested
 * folders included, and leaves the directory itself in place. Each of four rows starts a view
 * intent for its own page, and these are read back in click order.
 */
package com.dordevex.picsstitch.setting

import android.content.Intent
import android.os.Environment
import android.view.View
import com.dordevex.picsstitch.R
import com.dordevex.picsstitch.latestToast
import com.dordevex.picsstitch.waitFor
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment

@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    @Test
    fun clearCacheEmptiesTheAppsExternalFilesAndTheRowsOpenTheirPages() {
        // Storage is mounted so that getExternalFilesDir returns a directory instead of null.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val files = activity.getExternalFilesDir("")!!
        // A nested folder checks that clearing removes subfolders and not just top-level files.
        File(files, "stitched").mkdirs()
        File(files, "stitched/1.png").writeText("x")
        File(files, "2.png").writeText("x")

        activity.findViewById<View>(R.id.cache_clean).performClick()
        // The directory still exists; only its contents are gone.
        assertTrue(files.isDirectory && files.list()!!.isEmpty())
        waitFor { latestToast() == "缓存已清理" }

        // Each click is followed by reading its intent, so every intent pairs with its row.
        val pages = listOf(R.id.feedback, R.id.give_praise, R.id.privacy_policy, R.id.user_agreement).map {
            activity.findViewById<View>(it).performClick()
            shadowOf(activity).nextStartedActivity.let { intent -> intent.action to intent.dataString }
        }
        assertEquals(
            listOf(
                "https://www.wjx.cn/jq/00000000.aspx",
                "market://details?id=com.dordevex.picsstitch",
                "https://policy.example/private.html",
                "https://policy.example/user.html"
            ).map { Intent.ACTION_VIEW to it },
            pages
        )
    }
}
