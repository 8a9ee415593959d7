/*
 * Tests the template editor MainStitchActivity with three 60x60 pictures in red, green and blue.
 * Each photo is an ImageView inside PicsViewGroup, placed by RelativeLayout margins.
 * MainStitchActivity.cells reads the laid-out rectangles, and ModelEntity.cells computes the
 * expected ones from the three-picture templates. The tests compare the two after picking items in
 * the bottom tabs for template, ratio, spacing and background. Swaps use a long press (a touch
 * down plus one second of idle), a drag and a lift, and are checked through each photo's center
 * color.
 */
package com.dordevex.picsstitch.stitch

import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.SeekBar
import app.model.event.ModelEntity
import app.stitch.template.TemplateLoader
import com.dordevex.picsstitch.R
import com.dordevex.picsstitch.TestMediaStore
import com.dordevex.picsstitch.centerColor
import com.dordevex.picsstitch.saveAfterAFailedSave
import com.dordevex.picsstitch.clickItem
import com.dordevex.picsstitch.tab
import com.dordevex.picsstitch.stitch.activity.MainStitchActivity
import com.dordevex.picsstitch.stitch.entity.ModelType
import com.dordevex.picsstitch.stitch.fragment.BottomBackgroundFragment
import com.dordevex.picsstitch.stitch.fragment.BottomModelFragment
import com.dordevex.picsstitch.stitch.fragment.BottomShapeFragment
import com.dordevex.picsstitch.stitch.fragment.BottomSpaceSettingFragment
import com.dordevex.picsstitch.stitch.view.PicsViewGroup
import com.dordevex.picsstitch.waitFor
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode


@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h900dp")
class MainStitchTest {
    private val colors = listOf(Color.RED, Color.GREEN, Color.BLUE)
    private lateinit var pictures: List<Uri>
    private lateinit var media: TestMediaStore

    @Before
    fun setUp() {
        media = TestMediaStore.register()
        pictures = colors.map { media.addImage(it, 60, 60) }
    }

    private fun open(): MainStitchActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), MainStitchActivity::class.java)
            .putStringArrayListExtra("pictures_list", ArrayList(pictures.map { it.toString() }))
        return Robolectric.buildActivity(MainStitchActivity::class.java, intent).setup().get()
    }

    /**
     * Item i of the template tab is expected to lay out as templates[i].
     */
    private val templates = TemplateLoader.loadTemplates(RuntimeEnvironment.getApplication(), ModelType.MODEL_THREE)!!

    /** The template's cells at a size, as PicsViewGroup lays them out. */
    private fun ModelEntity.cells(width: Int, height: Int): List<Rect> {
        // points is a comma list of x:y fractions, and polygons is a slash list of groups, each a
        // comma list of indices into points.
        val points = points!!.split(",").map { point -> point.split(":").map { it.toFloat() } }
        return polygons!!.split("/").map { group ->
            val corners = group.split(",").map { points[it.toInt()] }
            // Only corners 0 and 2 are used, as top-left and bottom-right, so each cell is an
            // axis-aligned rectangle; for example, the point 0.5:1 at width 300 and height 400
            // gives (150, 400).
            Rect((corners[0][0] * width).toInt(), (corners[0][1] * height).toInt(),
                (corners[2][0] * width).toInt(), (corners[2][1] * height).toInt())
        }
    }

    private fun MainStitchActivity.pics() = findViewById<PicsViewGroup>(R.id.pics_show)
    private fun MainStitchActivity.photos() = pics().let { group -> (0 until group.childCount).map { group.getChildAt(it) as ImageView } }
    private fun MainStitchActivity.cells() = photos().map {
        val params = it.layoutParams as RelativeLayout.LayoutParams
        // The photos are positioned by margins, so margin plus size gives each cell's rectangle.
        Rect(params.leftMargin, params.topMargin, params.leftMargin + params.width, params.topMargin + params.height)
    }

    /** Long-presses the point (in the photos' coordinates), drags to the other and lifts there. */
    private fun MainStitchActivity.drag(fromX: Int, fromY: Int, toX: Int, toY: Int) {
        val target = pics().parent as View
        fun touch(action: Int, x: Int, y: Int) = target.dispatchTouchEvent(MotionEvent.obtain(
            SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x.toFloat(), y.toFloat(), 0
        ))
        touch(MotionEvent.ACTION_DOWN, fromX, fromY)
        // One second of idle lets the long-press delay pass before the finger moves.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        touch(MotionEvent.ACTION_MOVE, toX, toY)
        touch(MotionEvent.ACTION_MOVE, toX, toY)
        touch(MotionEvent.ACTION_UP, toX, toY)
    }

    private fun MainStitchActivity.drag(from: Rect, to: Rect) = drag(from.centerX(), from.centerY(), to.centerX(), to.centerY())

    @Test
    fun laysOutTheDefaultTemplateFollowsTemplateAndRatioKeepsTheRatioForANewTemplateAndSaves() {
        val activity = open()
        val width = activity.pics().width
        // The default is templates[0] at 3:4, so the height is width * 4 / 3; a width of 900, for
        // example, gives 1200.
        waitFor { activity.cells() == templates[0].cells(width, width * 4 / 3) }

        activity.tab<BottomModelFragment>(1).clickItem(1)
        waitFor { activity.cells() == templates[1].cells(width, width * 4 / 3) }
        // Ratio item 3 changes the height to width * 9 / 16 and keeps templates[1].
        activity.tab<BottomShapeFragment>(0).clickItem(3)
        waitFor { activity.cells() == templates[1].cells(width, width * 9 / 16) }
        // A newly chosen template keeps the current 16:9 ratio.
        activity.tab<BottomModelFragment>(1).clickItem(2)
        waitFor { activity.cells() == templates[2].cells(width, width * 9 / 16) }

        val saved = activity.saveAfterAFailedSave(media)
        // The saved bitmap has the group's pixel size at the chosen ratio.
        assertEquals(width to width * 9 / 16, saved.width to saved.height)
    }

    @Test
    fun spacingPadsTheInnerSidesAndMovesTheCellsInAndBackgroundFillsTheRest() {
        val activity = open()
        val width = activity.pics().width
        val height = width * 4 / 3
        waitFor { activity.cells() == templates[0].cells(width, height) }

        val spacing = activity.tab<BottomSpaceSettingFragment>(2)
        // Inner spacing 20 gives each shared edge 10 pixels of padding on each side of it.
        spacing.findViewById<SeekBar>(R.id.seek_bar_one).progress = 20
        waitFor { activity.photos()[0].paddingBottom == 10 }
        // Top cell across the width, bottom left and bottom right: each padded where it meets another.
        assertEquals(
            listOf(listOf(0, 0, 0, 10), listOf(0, 10, 10, 0), listOf(10, 10, 0, 0)),
            activity.photos().map { listOf(it.paddingLeft, it.paddingTop, it.paddingRight, it.paddingBottom) }
        )
        spacing.findViewById<SeekBar>(R.id.seek_bar_two).progress = 12
        // Outer spacing 12 pads the group by 12 on every side, so the template is laid out in a
        // box 24 smaller, shifted by 12.
        val inner = templates[0].cells(width - 24, height - 24).onEach { it.offset(12, 12) }
        waitFor { activity.cells() == inner }
        assertEquals(12, activity.pics().paddingBottom)

        activity.tab<BottomBackgroundFragment>(4).clickItem(14)
        // Background item 14 sets this color on the group.
        waitFor { (activity.pics().background as? ColorDrawable)?.color == 0xFFE6A8B5.toInt() }
    }

    @Test
    fun longPressingAPhotoAndDroppingItOnAnotherCellSwapsTheTwoAlsoAfterATemplateChange() {
        val activity = open()
        waitFor { activity.photos().size == 3 && activity.photos().map { it.centerColor() } == colors }
        // In the default template, cell 0 spans the top and cell 1 is the bottom left.
        val (top, left) = activity.cells()
        activity.drag(top, left)
        // Red and green trade places and blue stays.
        waitFor { activity.photos().map { it.centerColor() } == listOf(Color.GREEN, Color.RED, Color.BLUE) }

        // Left half, right top (inside the old top cell) and right bottom.
        activity.tab<BottomModelFragment>(1).clickItem(1)
        // The top cell is half the group's height, so doubling it gives the full 3:4 size for
        // templates[1].
        waitFor { activity.cells() == templates[1].cells(top.width(), top.height() * 2) }
        val (_, rightTop, rightBottom) = activity.cells()
        // The photos are still green, red, blue, so swapping cells 1 and 2 gives green, blue, red.
        activity.drag(rightTop, rightBottom)
        waitFor { activity.photos().map { it.centerColor() } == listOf(Color.GREEN, Color.BLUE, Color.RED) }
    }

    @Test
    fun withOuterSpacingADropOnTheMarginSwapsNothingAndADropInAVisibleCellSwapsWithIt() {
        val activity = open()
        // Three rows, a third of the height each.
        activity.tab<BottomModelFragment>(1).clickItem(4)
        // A top above 0 for cell 1 shows the three-row layout has been applied.
        waitFor { activity.photos().size == 3 && activity.cells()[1].top > 0 && activity.photos().map { it.centerColor() } == colors }
        // Outer spacing 100 moves the first row's top to 100.
        activity.tab<BottomSpaceSettingFragment>(2).findViewById<SeekBar>(R.id.seek_bar_two).progress = 100
        waitFor { activity.cells()[0].top == 100 }
        val (first, _, last) = activity.cells()

        // Dropped 50 pixels below the last row, in the outer margin, so no swap happens.
        activity.drag(first.centerX(), first.centerY(), last.centerX(), last.bottom + 50)
        // Two pixels into the last row's top, where the unspaced middle row would be.
        activity.drag(first.centerX(), first.centerY(), last.centerX(), last.top + 2)
        // Only the second drag swapped anything: red and blue traded places, and green stayed in
        // the middle.
        waitFor { activity.photos().map { it.centerColor() } == listOf(Color.BLUE, Color.GREEN, Color.RED) }
    }
}
