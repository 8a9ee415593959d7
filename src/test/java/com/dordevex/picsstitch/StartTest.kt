/*
 * Starts the app as a launcher would. It checks that the application class ran and logged a
 * channel event, opens whichever activity the manifest's launch intent names, and checks that it
 * is the home screen and that it started the policy screen on top. It then saves a picture of the
 * window and prints each visible text.
 */
package com.dordevex.picsstitch

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.dordevex.picsstitch.home.activity.HomeActivity2
import com.dordevex.picsstitch.privacrpolicy.PolicySetActivity
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The start job, and the README's start command: opens the manifest's launcher activity, writes
 * target/launcher.png and prints the texts the screen shows.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {

    @Test
    fun launcherOpensAfterTheApplicationStartedWithThePolicyScreenOverIt() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is MyApplication)
        // The channel event has to be logged while the application starts, before any activity
        // exists.
        assertTrue(analyticsEvents().any { it.startsWith("channel_name {") && "channel_name=kuan" in it })

        // The class comes from the launch intent, so the test follows whatever the manifest
        // declares as launcher.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(type, launch).setup().get()
        assertTrue(activity is HomeActivity2)
        assertEquals(PolicySetActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        val screen = activity.window.decorView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        // The class's native graphics mode makes this draw real pixels, and the window has its
        // size only after setup.
        screen.draw(Canvas(bitmap))
        File("target/launcher.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Launcher screen ${activity.javaClass.simpleName}, written to target/launcher.png, shows:")
        shownTexts(screen).forEach { println("  $it") }
    }

    /**
     * Walks the view tree depth first in child order. A hidden view hides its whole subtree, and a
     * view that is not a TextView adds its content description when it has one.
     */
    private fun shownTexts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { shownTexts(view.getChildAt(it)) }
        view is TextView -> listOf(view.text.toString())
        view.contentDescription != null -> listOf(view.contentDescription.toString())
        else -> emptyList()
    }
}
