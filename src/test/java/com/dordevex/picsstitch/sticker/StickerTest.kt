/*
 * Tests the sticker layer at two levels. Inside MainStitchActivity, the first sticker from the
 * sticker tab is drawn over a white picture, dragged and then saved. On a bare StickerView laid
 * out at 400 by 400, a 100 by 100 red sticker sits in the middle and is hit-tested and
 * pinch-scaled. Pixels are read from bitmaps the view draws into; near allows a small per-channel
 * difference, and event builds touches with any number of pointers.
 */
package com.dordevex.picsstitch.sticker

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.dordevex.picsstitch.R
import com.dordevex.picsstitch.TestMediaStore
import com.dordevex.picsstitch.clickItem
import com.dordevex.picsstitch.export.ExportActivity
import com.dordevex.picsstitch.sticker.fragment.StickerFragment
import com.dordevex.picsstitch.sticker.view.StickerView
import com.dordevex.picsstitch.tab
import com.dordevex.picsstitch.stitch.activity.MainStitchActivity
import com.dordevex.picsstitch.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h900dp")
class StickerTest {
    private val red = 0xFFE53935.toInt()
    private val frame = 0xFF576B95.toInt()

    /**
     * True when red, green and blue each differ by at most 12, which absorbs the color shifts that
     * come from scaling and blending.
     */
    private fun near(a: Int, b: Int) =
        listOf(Color::red, Color::green, Color::blue).all { abs(it(a) - it(b)) <= 12 }

    /** A touch of one or more fingers; the first pointer goes first. */
    private fun event(action: Int, vararg points: Pair<Float, Float>): MotionEvent {
        // Pointer ids follow the argument order, so the first pair is pointer 0 and the second is
        // pointer 1.
        val properties = points.indices.map { MotionEvent.PointerProperties().apply { id = it } }.toTypedArray()
        val coords = points.map { (x, y) -> MotionEvent.PointerCoords().apply { this.x = x; this.y = y; pressure = 1f; size = 1f } }.toTypedArray()
        val now = SystemClock.uptimeMillis()
        return MotionEvent.obtain(now, now, action, points.size, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0)
    }

    @Test
    fun chosenStickerGoesOnThePictureMovesWithTheFingerAndIsSavedWithoutItsFrame() {
        val media = TestMediaStore.register()
        val intent = Intent(RuntimeEnvironment.getApplication(), MainStitchActivity::class.java)
            .putStringArrayListExtra("pictures_list", arrayListOf(media.addImage(Color.WHITE, 60, 60).toString()))
        val activity = Robolectric.buildActivity(MainStitchActivity::class.java, intent).setup().get()
        // Tab 3 is the sticker tab; its first item adds the sticker used here.
        activity.tab<StickerFragment>(3).clickItem(0)

        val layer = activity.findViewById<StickerView>(R.id.sticker_panel)
        // Draws the layer as it is shown on screen, selection frame included.
        val shown = Bitmap.createBitmap(layer.width, layer.height, Bitmap.Config.ARGB_8888).also { layer.draw(Canvas(it)) }
        val (cx, cy) = layer.width / 2 to layer.height / 2
        // A new sticker starts centered on the layer.
        assertTrue(near(red, shown.getPixel(cx, cy)))
        // The layer is as tall as the picture area it covers.
        assertEquals(activity.findViewById<View>(R.id.pics_show).height, layer.height)
        // 48 pixels left of the center falls on the selection frame; the save check below uses the
        // same offset.
        assertTrue(near(frame, shown.getPixel(cx - 48, cy)))

        val parent = layer.parent as View
        // Sent to the parent so the touch reaches the layer through normal dispatch.
        parent.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, cx.toFloat() to cy.toFloat()))
        // The finger moves 40 right and 30 down, so the sticker center should end up at (cx + 40,
        // cy + 30).
        parent.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, cx + 40f to cy + 30f))
        parent.dispatchTouchEvent(event(MotionEvent.ACTION_UP, cx + 40f to cy + 30f))

        // The toolbar's right button saves the picture and starts an activity with the file path
        // in KEY_FILE_PATH.
        activity.findViewById<TextView>(R.id.tv_toolbar_right).performClick()
        var started: Intent? = null
        // started is assigned inside the condition, so the wait ends on the first recorded intent.
        waitFor { started = shadowOf(activity).nextStartedActivity; started != null }
        val saved = BitmapFactory.decodeFile(started!!.getStringExtra(ExportActivity.KEY_FILE_PATH))
        assertTrue(near(red, saved.getPixel(cx + 40, cy + 30)))
        // The old center area is no longer red after the move.
        assertFalse(near(red, saved.getPixel(cx, cy - 20)))
        // Points 48 pixels left, right, above and below the new center, where the frame would lie;
        // none of them may carry the frame color in the saved file.
        for ((x, y) in listOf(cx - 8 to cy + 30, cx + 88 to cy + 30, cx + 40 to cy - 18, cx + 40 to cy + 78)) {
            assertFalse(near(frame, saved.getPixel(x, y)))
        }
    }

    private fun layer(): StickerView {
        val view = StickerView(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet().build())
        // Laid out by hand because the view is never attached to a window.
        view.layout(0, 0, 400, 400)
        // At 100 pixels wide unscaled, the sticker covers 100 pixels of row 200.
        view.addSticker(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) })
        return view
    }

    private fun StickerView.redWidth(): Int {
        // Clearing the selection first keeps the frame from covering red pixels.
        clearSelection()
        val bitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888).also { draw(Canvas(it)) }
        // Counts exactly red pixels on row 200, which gives the sticker's width on that line.
        return (0 until 400).count { bitmap.getPixel(it, 200) == Color.RED }
    }

    @Test
    fun aTouchThatMissesEveryStickerIsNotConsumedAndDropsTheSelection() {
        val view = layer()
        // (20, 20) misses the sticker, so the event is not consumed; the next touch at the center
        // is.
        assertFalse(view.onTouchEvent(event(MotionEvent.ACTION_DOWN, 20f to 20f)))
        assertTrue(view.onTouchEvent(event(MotionEvent.ACTION_DOWN, 200f to 200f)))
        // A miss while the sticker is selected clears the selection, so x 140 to 159 on row 200
        // shows no frame pixels.
        view.onTouchEvent(event(MotionEvent.ACTION_DOWN, 390f to 390f))
        val bitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
        assertEquals(0, (140 until 160).count { bitmap.getPixel(it, 200) == frame })
    }

    @Test
    fun twoFingersPullingApartScaleTheSelectedSticker() {
        val view = layer()
        assertEquals(100, view.redWidth())
        view.onTouchEvent(event(MotionEvent.ACTION_DOWN, 180f to 200f))
        // The action carries pointer index 1, marking the second finger going down.
        view.onTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 180f to 200f, 220f to 200f))
        // The gap between the fingers grows from 40 to 80 pixels, which doubles the scale, so the
        // 100-pixel width becomes 200.
        view.onTouchEvent(event(MotionEvent.ACTION_MOVE, 160f to 200f, 240f to 200f))
        assertEquals(200, view.redWidth())
    }
}
