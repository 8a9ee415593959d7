/*
 * Fades a view in or out with the platform fade animations, taking the duration in milliseconds as
 * an Int.
 */
package app.util

import android.content.Context
import android.view.View
import android.view.animation.AnimationUtils

object FadeUtils {

    /**
     * Works from INVISIBLE or GONE; visibility is set just after the animation starts, so the view
     * ends up shown.
     */
    fun fadeIn(context: Context, view: View, animationDuration: Int) {
        // Avoid run animation again if it visible
        if (view.visibility == View.VISIBLE) {
            return
        }
        val fadeIn = AnimationUtils.loadAnimation(context, android.R.anim.fade_in)
        fadeIn.duration = animationDuration.toLong()
        view.startAnimation(fadeIn)
        view.visibility = View.VISIBLE
    }

    /**
     * A GONE or INVISIBLE view is left untouched; INVISIBLE keeps the view's layout space.
     */
    fun fadeOut(context: Context, view: View, animationDuration: Int) {
        // Only run the animation if it is visible
        if (view.visibility == View.VISIBLE) {
            val fadeOut = AnimationUtils.loadAnimation(context, android.R.anim.fade_out)
            fadeOut.duration = animationDuration.toLong()
            view.startAnimation(fadeOut)
            view.visibility = View.INVISIBLE
        }
    }

}
