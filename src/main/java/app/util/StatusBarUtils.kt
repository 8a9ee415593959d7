package app.util

import android.app.Activity
import android.graphics.Color
import android.os.Build
import android.view.View
import android.view.Window
import android.view.WindowManager
import androidx.annotation.RequiresApi

object StatusBarUtils {
    /**
     * Build.MODEL is read once, when the object is first used.
     */
    private val isZukDevice: Boolean =
    (Build.MODEL?.contains("ZUK") ?: false)

    /**
     * Sets the status bar color and darken or lighten the color of status bar icons
     * or lays the content out behind the status bar.
     *
     * @param activity an activity of the app.
     * @param fullscreen {@code true} to set fullscreen mode.
     * @param lightStatusBar {@code true} to darken icons on status bar
     *        {@code false} to lighten icons on status bar
     */
    fun setStatusBarMode(
        activity: Activity?,
        fullscreen: Boolean,
        lightStatusBar: Boolean
    ) {
        // Fullscreen uses a transparent bar so the content laid out behind it shows through.
        applyStatusBarMode(activity, fullscreen, lightStatusBar,
                if (fullscreen) Color.TRANSPARENT else Color.WHITE)
    }

    /**
     * Sets the status bar mode and color
     *
     * @param activity an activity of the app.
     * @param fullscreen {@code true} to set fullscreen mode.
     * @param lightStatusBar {@code true} to darken icons on status bar
     *        {@code false} to lighten icons on status bar
     * @param statusBarColor a color of status bar
     */
    fun applyStatusBarMode(
        activity: Activity?,
        fullscreen: Boolean,
        lightStatusBar: Boolean,
        statusBarColor: Int
    ) {
        // A null activity does nothing.
        activity?.let {
            try {
                val window = it.window
                val decorView = window.decorView
                // The starting value is kept so the decor view is only written when the flags
                // actually change.
                val systemUiVisibility = decorView.systemUiVisibility
                var flags = systemUiVisibility
                if (fullscreen) {
                    // Lay the content out behind the status bar
                    flags = flags or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                } else {
                    // Stop laying the content out behind the status bar
                    flags = flags and View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN.inv()
                }

                // Before API 23 and on ZUK devices only the flags are applied
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || isZukDevice) {
                    // This branch always adds the light-status-bar flag, whatever lightStatusBar
                    // is, and returns before the window flag and color are set.
                    val newUiOptions = flags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                    decorView.systemUiVisibility = newUiOptions
                    return
                }

                // Update light status bar
                if (lightStatusBar) {
                    flags = flags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                } else {
                    flags = flags and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
                }

                // Let the window draw the status bar background
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)

                if (systemUiVisibility != flags) {
                    decorView.systemUiVisibility = flags
                }
                // Comes after the system-bar-background flag is added, because the window paints
                // statusBarColor only when it draws its own bar background.
                setStatusBarColor(window, statusBarColor)
            } catch (e: Exception) {
                // Any failure is printed and swallowed; whatever was applied before it stays in
                // effect.
                e.printStackTrace()
            }
        }
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    fun setStatusBarColor(window: Window, color: Int) {
        if (window.statusBarColor == color) {
            return
        }
        // Set the status bar color
        window.statusBarColor = color
    }
}
