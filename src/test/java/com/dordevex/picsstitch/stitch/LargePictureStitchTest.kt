/*
 * Tests the long-picture editor end to end. Red 60x40, green 30x30 and blue 60x20 pictures come in
 * by URI. The third row is dragged by its handle to the top and the middle row is then deleted,
 * with the adapter's data list compared after each step. The picture saved through
 * saveAfterAFailedSave is then checked for size and for the color of each band.
 */
package com.dordevex.picsstitch.stitch

import android.content.Intent
import android.graphics.Color
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.dordevex.picsstitch.R
import com.dordevex.picsstitch.TestMediaStore
import com.dordevex.picsstitch.centerColor
import com.dordevex.picsstitch.saveAfterAFailedSave
import com.dordevex.picsstitch.stitch.activity.LargePictureStitchActivity
import com.dordevex.picsstitch.stitch.adapter.LargePictureStitchAdapter
import com.dordevex.picsstitch.waitFor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h900dp")
class LargePictureStitchTest {

    @Test
    fun dragDeleteAndSaveStitchTheRemainingPicturesTopToBottomAtOneWidth() {
        val media = TestMediaStore.register()
        // After the drag and the delete, only blue and green remain.
        val (red, green, blue) = listOf(
            media.addImage(Color.RED, 60, 40), media.addImage(Color.GREEN, 30, 30), media.addImage(Color.BLUE, 60, 20)
        ).map { it.toString() }
        val intent = Intent(RuntimeEnvironment.getApplication(), LargePictureStitchActivity::class.java)
            .putStringArrayListExtra("pictures_list", arrayListOf(red, green, blue))
        val activity = Robolectric.buildActivity(LargePictureStitchActivity::class.java, intent).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.recycler_pictures)
        val adapter = list.adapter as LargePictureStitchAdapter
        fun row(position: Int) = list.findViewHolderForAdapterPosition(position)!!.itemView
        waitFor {
            list.childCount == 3 &&
                (0..2).map { row(it).findViewById<ImageView>(R.id.img_pic).centerColor() } == listOf(Color.RED, Color.GREEN, Color.BLUE)
        }

        // Press the third row's handle and drag it above the second row, then above the first.
        val handle = row(2).findViewById<View>(R.id.tv_move)
        // The handle's center in list coordinates: its offset in its parent, plus the parent's
        // offset in the row, plus the row's top.
        val x = handle.left + handle.width / 2f + (handle.parent as View).left
        val y = row(2).top + (handle.parent as View).top + handle.top + handle.height / 2f
        fun touch(action: Int, toY: Float) = list.dispatchTouchEvent(
            MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, toY, 0)
        )
        val tops = (0..2).map { row(it).top }
        touch(MotionEvent.ACTION_DOWN, y)
        // A one-pixel step comes first; the long step follows.
        touch(MotionEvent.ACTION_MOVE, y - 1)
        // Moving up by the gap between rows plus 5 puts the finger above the second row's top,
        // swapping the blue row with the green one.
        touch(MotionEvent.ACTION_MOVE, y - (tops[2] - tops[1]) - 5)
        // Row positions change after the swap, so the next step waits for that layout.
        waitFor { !list.isLayoutRequested }
        // Lifted at once: held above the list's top edge, the drag would scroll frame after frame.
        touch(MotionEvent.ACTION_MOVE, y - tops[2] - 5)
        touch(MotionEvent.ACTION_UP, y - tops[2] - 5)
        // Blue went past green and then past red.
        assertEquals(listOf(blue, red, green), adapter.data)

        // Row 1 is now red; it is deleted once its holder is bound and the move animation has
        // ended.
        waitFor { list.findViewHolderForAdapterPosition(1) != null && !list.isAnimating }
        row(1).findViewById<View>(R.id.tv_delete).performClick()
        assertEquals(listOf(blue, green), adapter.data)

        val saved = activity.saveAfterAFailedSave(media)
        // Green 30x30 is scaled to the width of 60, which makes it 60x60; with blue at 60x20 the
        // height is 20 + 60 = 80.
        assertEquals(60 to 20 + 60, saved.width to saved.height)
        // Blue fills rows 0 to 19 and green fills rows 20 to 79.
        assertEquals(Color.BLUE, saved.getPixel(30, 10))
        assertEquals(Color.GREEN, saved.getPixel(30, 50))
    }
}
