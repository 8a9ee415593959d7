/*
 * Drives the debug screen's two buttons. The first opens the stitching editor, which starts with
 * no picture views in its pics_show group. The second opens the export screen with no file path;
 * once three share apps are registered, that screen still reaches the resumed state and shows all
 * four share buttons.
 */
package com.dordevex.picsstitch.debug

import android.view.View
import androidx.lifecycle.Lifecycle
import app.ViewIds
import com.dordevex.picsstitch.R
import com.dordevex.picsstitch.addShareTargets
import com.dordevex.picsstitch.export.ExportActivity
import com.dordevex.picsstitch.stitch.activity.MainStitchActivity
import com.dordevex.picsstitch.stitch.view.PicsViewGroup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DebugTest {

    @Test
    fun opensTheEditorWithNoPicturesAndTheExportScreenWithNoFileAndItsShareButtons() {
        val activity = Robolectric.buildActivity(DebugActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.tv_go_stitch).performClick()
        // nextStartedActivity takes the intent off the shadow's queue, so the later call sees only
        // the export start.
        val editor = shadowOf(activity).nextStartedActivity
        assertEquals(MainStitchActivity::class.java.name, editor.component!!.className)
        // The editor is built from the very intent the debug screen sent, extras included.
        val stitch = Robolectric.buildActivity(MainStitchActivity::class.java, editor).setup().get()
        assertEquals(0, stitch.findViewById<PicsViewGroup>(R.id.pics_show).childCount)

        activity.findViewById<View>(ViewIds.tvGoExport).performClick()
        val export = shadowOf(activity).nextStartedActivity
        assertEquals(ExportActivity::class.java.name, export.component!!.className)
        assertNull(export.getStringExtra(ExportActivity.KEY_FILE_PATH))
        // Registered before the export screen is built, so its share buttons have apps to find.
        addShareTargets(listOf("Mail", "Notes", "Drive"))
        // Under Robolectric's own media provider, which refuses a query for a null path.
        val screen = Robolectric.buildActivity(ExportActivity::class.java, export).setup()
        assertEquals(Lifecycle.State.RESUMED, screen.get().lifecycle.currentState)
        val buttons = listOf(ViewIds.ivShareWechat, ViewIds.ivShareTimeline, ViewIds.ivShareQq, ViewIds.ivShareMore)
        // isShown needs the buttons and all their parents visible, not only the buttons
        // themselves.
        assertTrue(buttons.all { screen.get().findViewById<View>(it).isShown })
    }
}
