/*
 * Tests the export screen on a 40 by 40 magenta PNG with a TestMediaStore registered. The screen
 * previews the file, fills its share buttons from the apps that take an image share, sends each
 * tap to a chooser, logs each share, and its right toolbar button goes home. open registers the
 * share apps and then builds the screen. share taps a button, reads the chooser, then pauses and
 * resumes the screen and waits for the screen's shareIntent to lose its component before
 * returning.
 */
package com.dordevex.picsstitch.export

import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.Color
import android.widget.ImageView
import android.widget.TextView
import app.ViewIds
import com.dordevex.picsstitch.R
import com.dordevex.picsstitch.TestMediaStore
import com.dordevex.picsstitch.addShareTargets
import com.dordevex.picsstitch.analyticsEvents
import com.dordevex.picsstitch.centerColor
import com.dordevex.picsstitch.home.activity.HomeActivity2
import com.dordevex.picsstitch.stitch.view.MyImageView
import com.dordevex.picsstitch.waitFor
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowPackageManager

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ExportTest {
    private val app = RuntimeEnvironment.getApplication()
    private val targets = listOf("Mail", "Notes", "Drive")
    private lateinit var file: File

    @Before
    fun setUp() {
        // Registered before each test, so the screen's media queries and saves reach in-memory
        // rows.
        TestMediaStore.register()
        file = File(app.cacheDir, "stitched.png")
        file.outputStream().use {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.MAGENTA) }
                .compress(Bitmap.CompressFormat.PNG, 100, it)
        }
    }

    /**
     * Kept so that share can pause and resume the same screen the test opened.
     */
    private lateinit var screen: ActivityController<ExportActivity>

    private fun open(apps: List<String> = targets): ExportActivity {
        // Registered before setup, so the screen's lookup of share apps can find them.
        addShareTargets(apps)
        val intent = Intent(app, ExportActivity::class.java).putExtra(ExportActivity.KEY_FILE_PATH, file.path)
        screen = Robolectric.buildActivity(ExportActivity::class.java, intent).setup()
        return screen.get()
    }

    /**
     * Taps the share button, comes back from the chooser as a person would, and returns the
     * component that the chooser was given, if any.
     */
    private fun ExportActivity.share(button: Int): ComponentName? {
        findViewById<ImageView>(button).performClick()
        val chooser = shadowOf(this).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // Returning from the chooser and then waiting until shareIntent's component is cleared
        // readies the screen for the next tap. The chooser intent read above already holds its own
        // target.
        screen.pause().resume()
        waitFor { shareIntent.component == null }
        // The wrapped intent's component names the app the button picked. Null means the chooser
        // is left to list every app.
        return chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.component
    }

    /**
     * The resource id the drawable was created from, as recorded by Robolectric's drawable shadow.
     */
    private fun ImageView.iconResource() = shadowOf(drawable).createdFromResId

    @Test
    fun previewsTheFileSharesThroughTheFirstResolvedAppsWhenWeChatAndQqAreMissingAndGoesHome() {
        val activity = open()
        assertTrue(activity.findViewById<ImageView>(ViewIds.ivPreview) is MyImageView)
        // waitFor keeps running the looper until the preview shows the file's colour at its
        // centre.
        waitFor { activity.findViewById<ImageView>(ViewIds.ivPreview).centerColor() == Color.MAGENTA }
        // The more button's icon marks the point where the screen has finished filling its
        // buttons.
        waitFor { activity.findViewById<ImageView>(ViewIds.ivShareMore).drawable != null }
        // Without that app's package installed, the first button does not show its dedicated icon.
        assertNotEquals(R.drawable.ic_share_wechat, activity.findViewById<ImageView>(ViewIds.ivShareWechat).iconResource())

        // The first three buttons take the three registered apps in their registration order.
        val shared = listOf(ViewIds.ivShareWechat, ViewIds.ivShareTimeline, ViewIds.ivShareQq).map { activity.share(it)!!.packageName }
        assertEquals(targets.map { "com.example.${it.lowercase()}" }, shared)
        // The last button names no app, leaving the whole choice to the chooser.
        assertNull(activity.share(ViewIds.ivShareMore))
        // One event per tap in tap order: the app label for each of the first three, then the
        // fixed label of the last button.
        assertEquals(
            (targets + "更多").map { "点击分享按钮 {currentActivity=ExportActivity, version_code=13, version_name=1.3, 分享到=$it}" },
            analyticsEvents().filter { it.startsWith("点击分享按钮") }
        )

        activity.findViewById<TextView>(R.id.tv_toolbar_right).performClick()
        // The right toolbar text starts the home screen and finishes the export screen.
        assertEquals(HomeActivity2::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun weChatAndQqWhenInstalledShareThroughTheirOwnShareScreens() {
        for (name in listOf("com.tencent.mm", "com.tencent.mobileqq")) {
            // Installing these two packages makes the first three buttons use their fixed share
            // components instead of resolved apps.
            shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = name })
        }
        val activity = open()
        waitFor { activity.findViewById<ImageView>(ViewIds.ivShareQq).drawable != null }
        assertEquals(R.drawable.ic_share_wechat, activity.findViewById<ImageView>(ViewIds.ivShareWechat).iconResource())
        assertEquals(R.drawable.ic_share_qq, activity.findViewById<ImageView>(ViewIds.ivShareQq).iconResource())
        assertEquals(
            listOf(
                "com.tencent.mm/.ui.tools.ShareImgUI",
                "com.tencent.mm/.ui.tools.ShareToTimeLineUI",
                "com.tencent.mobileqq/.activity.JumpActivity"
            ),
            listOf(ViewIds.ivShareWechat, ViewIds.ivShareTimeline, ViewIds.ivShareQq).map { activity.share(it)!!.flattenToShortString() }
        )
    }

    /**
     * While the package manager's lock is held, the screen's app lookup cannot finish, so a tap in
     * that time gets the plain chooser. Once the lookup finishes with a single app, only the first
     * button names it, and the two after it also fall back to the plain chooser.
     */
    @Test
    fun aButtonTappedBeforeTheAppQueryAnswersOrLeftWithoutAnAppOpensThePlainChooser() {
        // Holding Robolectric's package manager lock keeps the screen's app query waiting.
        val packages = ShadowPackageManager::class.java.getDeclaredField("lock").apply { isAccessible = true }.get(null)!!
        val activity = synchronized(packages) {
            open(targets.take(1)).also { assertNull(it.share(ViewIds.ivShareWechat)) }
        }
        // The more button's icon appears only after the released lookup has finished.
        waitFor { activity.findViewById<ImageView>(ViewIds.ivShareMore).drawable != null }
        assertEquals(
            listOf("com.example.mail", null, null),
            listOf(ViewIds.ivShareWechat, ViewIds.ivShareTimeline, ViewIds.ivShareQq).map { activity.share(it)?.packageName }
        )
    }
}
