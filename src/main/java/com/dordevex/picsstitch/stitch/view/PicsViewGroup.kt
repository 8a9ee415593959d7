/*
 * Builds a stitched collage: each image path gets a PhotoView placed in a rectangle taken from a
 * model entity's fractional corner points, and a long-press drag swaps the images of two cells.
 * setEntity parses the cell corners and setImgs supplies the paths; both must come before relayout
 * or setLayoutMode, which read four corners per image. When the group intercepts a press it
 * records the press and the cell under it. A child's long click then shows a floating window copy
 * and sets dragging, which makes the group intercept the rest of the gesture, so onTouchEvent
 * moves the copy and swaps paths on release. photos and bounds are parallel per-cell lists,
 * rebuilt on each relayout.
 */
package com.dordevex.picsstitch.stitch.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.graphics.Rect
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.RelativeLayout
import app.model.event.ModelEntity
import app.util.AppUtils
import app.util.FadeUtils
import com.blankj.utilcode.util.ImageUtils
import com.bumptech.glide.Glide
import com.github.chrisbanes.photoview.PhotoView
import com.dordevex.picsstitch.R
import java.util.Collections
import kotlin.math.abs

class PicsViewGroup : RelativeLayout {

    /**
     * Press position in this view's coordinates, used for hit tests and the finger offset; the raw
     * pair below is the same press in screen coordinates, where the floating window is placed.
     */
    private var downX = -1
    private var downY = -1
    private var rawDownX = -1
    private var rawDownY = -1
    /**
     * Distance from the photo's top-left to the finger, kept so the floating copy stays under the
     * same spot of the image while it moves.
     */
    private var offsetX = -1
    private var offsetY = -1
    private var backgroundRes = R.color.white

    private val longClickListener = DragStarter()

    /**
     * Cell index of the last press, or -1; the drop cell is compared with it so a drop on the same
     * cell swaps nothing.
     */
    private var pressedIndex = -1
    private var touchedBounds: Rect? = null
    private var touchedView: PhotoView? = null
    /**
     * Returned by onInterceptTouchEvent, so while true the group takes every later event from the
     * child PhotoViews.
     */
    private var dragging = false

    private var outerPadding = 0
    private var innerPadding = 0

    private var windowManager: WindowManager? = null
    private var windowParams: WindowManager.LayoutParams? = null
    private var dragImage: ImageView? = null

    var modelEntity: ModelEntity? = null
    /**
     * Image paths; path i is shown in cell i, and swaps reorder this list in place.
     */
    private var imgs = emptyList<String>()

    /**
     * Flat list of "x:y" fractions of the layout size, four per cell: entry 4*i is the start
     * corner and 4*i+2 the end corner that set position and size, while 4*i+1 and 4*i+3 are read
     * only by setInnerPadding.
     */
    private var layouts = emptyList<String>()

    private var layoutMode = -1

    /**
     * Parallel lists indexed by cell: photos[i] is the view and bounds[i] its hit rectangle in
     * this view's coordinates.
     */
    private val photos = arrayListOf<PhotoView>()
    private val bounds = arrayListOf<Rect>()

    var layoutHeight = 0
        private set
    private var layoutWidth = 0

    private var appContext: Context? = null

    constructor(context: Context, attr: AttributeSet) : super(context, attr) {
        appContext = context
    }

    constructor(context: Context, attr: AttributeSet, defStyleAttr: Int) : super(context, attr, defStyleAttr) {
        appContext = context
    }

    // Starts dragging the pressed photo on a long click
    private inner class DragStarter : OnLongClickListener {

        /**
         * The clicked view argument is ignored; the photo dragged is touchedView, chosen by
         * onInterceptTouchEvent on ACTION_DOWN. Returning true consumes the long click.
         */
        override fun onLongClick(view: View?): Boolean {
            AppUtils.vibrate(context, 30L)
            touchedView?.let { photo ->
                val bitmap = ImageUtils.view2Bitmap(photo)
                offsetX = downX - photo.left
                offsetY = downY - photo.top
                showDragImage(bitmap, rawDownX, rawDownY)
                dragging = true
                appContext?.let {
                    FadeUtils.fadeOut(it, photo, 0)
                }
            }
            return true
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // Events are handled here only while a floating copy exists; otherwise the default
        // RelativeLayout handling applies.
        dragImage?.let {
            if (event != null) {
                val x = event.x.toInt()
                val y = event.y.toInt()
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        downX = event.x.toInt()
                        downY = event.y.toInt()
                        rawDownX = event.rawX.toInt()
                        rawDownY = event.rawY.toInt()
                        return true
                    }
                    MotionEvent.ACTION_MOVE -> {
                        // Raw coordinates are used because the copy lives in its own window
                        // positioned in screen space.
                        moveDragImage(event.rawX.toInt(), event.rawY.toInt())
                        return true
                    }

                    MotionEvent.ACTION_UP -> {
                        // Local coordinates pick the drop cell; the overlay is removed after
                        // finishDrag so the swap happens first.
                        finishDrag(x, y, true)
                        removeDragImage()
                        return true
                    }

                    // A cancelled gesture was never dropped, so nothing is swapped.
                    MotionEvent.ACTION_CANCEL -> {
                        finishDrag(x, y, false)
                        removeDragImage()
                        return true
                    }
                }
            }
        }
        return super.onTouchEvent(event)
    }

    override fun dispatchTouchEvent(event: MotionEvent?): Boolean {
        event?.let {
            if (MotionEvent.ACTION_UP == it.action) {
                super.dispatchTouchEvent(event)
            }
        }
        return super.dispatchTouchEvent(event)
    }

    override fun onInterceptTouchEvent(event: MotionEvent?): Boolean {
        event?.let {
            if (it.action == MotionEvent.ACTION_DOWN) {
                downX = it.x.toInt()
                downY = it.y.toInt()
                rawDownX = it.rawX.toInt()
                rawDownY = it.rawY.toInt()
                // A new cell search runs only when the press falls outside the previously pressed
                // cell, so repeated presses in one cell keep the same index and view.
                if (touchedBounds?.contains(downX, downY) != true) {
                    val index = findCellIndex(downX, downY)
                    if (index >= 0) {
                        pressedIndex = index
                        touchedView = photos[index]
                        touchedBounds = bounds[index]
                    }
                }
            }
        }
        // Intercepts nothing until a long click has set dragging, so pinch and pan reach the
        // PhotoViews before a drag starts.
        return dragging
    }

    private fun finishDrag(x: Int, y: Int, changed: Boolean) {
        val index = findCellIndex(x, y)
        // A swap needs a real cell, a different cell than the pressed one, and a completed drop.
        // Example: pressed 0, dropped on 2 swaps paths 0 and 2; dropped outside every rectangle
        // gives -1 and nothing changes.
        if (index >= 0 && index != pressedIndex && changed) {
            // finish dragging
            swapPhotos(index, pressedIndex)
        }
        appContext?.let { ctx ->
            touchedView?.let {
                // touchedView is handed to FadeUtils.fadeIn whether or not a swap happened,
                // pairing the fadeOut call made when the drag began.
                FadeUtils.fadeIn(ctx, it, 0)
            }
        }
        dragging = false
    }

    private fun swapPhotos(dst: Int, src: Int) {
        // Only the paths move; each view stays in its cell and reloads the path now at its index.
        Collections.swap(imgs, dst, src)
        if (photos.isNotEmpty()) {
            val dstView = photos[dst]
            appContext?.let {
                Glide.with(it).load(imgs[dst]).dontAnimate().into(dstView)
            }
            val srcView = photos[src]
            appContext?.let {
                Glide.with(it).load(imgs[src]).dontAnimate().into(srcView)
            }
        }
    }

    private fun findCellIndex(x: Int, y: Int): Int {
        if (bounds.isNotEmpty()) {
            // Searches from the last cell down, so where rectangles overlap the later-added cell,
            // drawn on top, wins.
            for (i in bounds.lastIndex downTo 0) {
                val r = bounds[i]
                if (r.contains(x, y)) {
                    return i
                }
            }
        }
        return -1
    }

    // Picks the points referenced by each "/"-separated group of ","-separated indexes
    private fun parseLayoutRules(points: String?, polygons: String?): List<String> {
        // Example: points "0:0,1:0,1:1,0:1" and polygons "0,1,2,3" give the four strings in that
        // order. A non-numeric index throws NumberFormatException; with non-null points, an index
        // past the list throws; null polygons give an empty list.
        val result = arrayListOf<String>()
        val pointList = points?.split(",")
        val groups = polygons?.split("/")?.toTypedArray()
        if (groups != null) {
            for (group in groups) {
                val indexes = group.split(",").toTypedArray()
                val indexArray = IntArray(indexes.size) { indexes[it].toInt() }
                for (index in indexArray) {
                    pointList?.get(index)?.let {
                        result.add(it)
                    }
                }
            }
        }
        return result
    }

    fun relayout(newWidth: Int, newHeight: Int) {
        // Views and hit rectangles are rebuilt from scratch, so any zoom or pan inside the old
        // PhotoViews is lost.
        removeAllViews()
        bounds.clear()
        photos.clear()
        // The last press belongs to the removed views, so the next press finds its cell anew.
        touchedBounds = null
        touchedView = null
        pressedIndex = -1
        layoutWidth = newWidth
        layoutHeight = newHeight

        for (i in 0 until imgs.size) {
            val index = 4 * i
            // Fractions scale by the full layout size. Example: width 1080, height 1440, start
            // "0.5:0", end "1:0.5" give margins 540 and 0 and a 540 by 720 cell.
            val startX = (layouts[index].split(":")[0].toFloat() * layoutWidth).toInt()
            val startY = (layouts[index].split(":")[1].toFloat() * layoutHeight).toInt()
            val endX = (layouts[index + 2].split(":")[0].toFloat() * layoutWidth).toInt()
            val endY = (layouts[index + 2].split(":")[1].toFloat() * layoutHeight).toInt()
            val width = abs(endX - startX)
            val height = abs(endY - startY)
            val params = RelativeLayout.LayoutParams(width, height)
            params.leftMargin = startX
            params.topMargin = startY

            val pv = appContext?.let { PhotoView(it) }
            if (pv != null) {
                pv.setAdjustViewBounds(true)
                pv.setCropToPadding(true)
                pv.scaleType = ImageView.ScaleType.CENTER_CROP
                pv.layoutParams = params
                pv.setOnLongClickListener(longClickListener)

                appContext?.let {
                    // Loads as a bitmap with a placeholder shown until the image arrives.
                    val builder = Glide.with(it).asBitmap().placeholder(R.drawable.save_succeed)
                    builder.load(imgs[i])
                    builder.dontAnimate().into(pv)
                }

                addView(pv)

                photos.add(pv)
            }
            bounds.add(Rect(startX, startY, endX, endY))
        }
        // Stored paddings are reapplied to the new views; outer padding goes last because it
        // recomputes positions and bounds.
        if (innerPadding != 0) setInnerPadding(innerPadding)
        if (outerPadding != 0) setOuterPadding(outerPadding)
        setBackground(backgroundRes)
    }

    fun setInnerPadding(padding: Int) {
        innerPadding = padding
        // Steps through cells by their four corners; getChildAt gives null past the last child, so
        // cells without a view are skipped.
        for (i in layouts.indices step 4) {
            val photoView = (getChildAt(i / 4) as? PhotoView)
            val startX1 = layouts[i].split(":")[0].toFloat()
            val startY1 = layouts[i].split(":")[1].toFloat()
            val endX2 = layouts[i + 1].split(":")[0].toFloat()
            val endY2 = layouts[i + 1].split(":")[1].toFloat()
            val endX3 = layouts[i + 2].split(":")[0].toFloat()
            val endY3 = layouts[i + 2].split(":")[1].toFloat()
            val startX4 = layouts[i + 3].split(":")[0].toFloat()
            val startY4 = layouts[i + 3].split(":")[1].toFloat()
            // A coordinate of 0 or 1 marks a cell side on the layout edge, and padding goes mostly
            // on the sides facing other cells. Branches are tried in order and only the first
            // match applies; a cell matching none keeps its old padding. Example: corners 0:0,
            // 0.5:0, 0.5:1, 0:1 fail the first three tests and match the fourth, getting right
            // padding only.
            if (startX1 == 0.0f && startY1 == 0.0f && endX3 == 1.0f && endY3 == 1.0f) {
                photoView?.setPadding(padding, padding, padding, padding)
            } else if (startX1 == 0.0f && startY1 == 0.0f && endX3 == 1.0f && endY3 != 1.0f) {
                photoView?.setPadding(0, 0, 0, padding)
            } else if (endX2 == 1.0f && endY2 != 1.0f && startX4 == 0.0f && startY4 == 1.0f) {
                photoView?.setPadding(0, padding, 0, 0)
            } else if (startX1 == 0.0f && startY1 == 0.0f && endX3 != 1.0f && endY3 == 1.0f) {
                photoView?.setPadding(0, 0, padding, 0)
            } else if (startX1 != 1.0f && startY1 == 0.0f && endX3 == 1.0f && endY3 == 1.0f) {
                photoView?.setPadding(padding, 0, 0, 0)
            } else if (startX1 == 0.0f && startY1 == 0.0f && endX3 != 1.0f && endY3 != 1.0f) {
                photoView?.setPadding(0, 0, padding, padding)
            } else if (endX2 == 1.0f && endY2 == 0.0f && startX4 != 0.0f && startY4 != 1.0f) {
                photoView?.setPadding(padding, 0, 0, padding)
            } else if (startX4 == 0.0f && startY4 == 1.0f && endX2 != 1.0f && endY2 != 0.0f) {
                photoView?.setPadding(0, padding, padding, 0)
            } else if (endX3 == 1.0f && endY3 == 1.0f && startX1 != 0.0f && startY1 != 0.0f) {
                photoView?.setPadding(padding, padding, 0, 0)
            } else if (startX1 != 0.0f && startY1 != 1.0f && startY1 == 0.0f && endX3 != 1.0f && endY3 == 1.0f) {
                photoView?.setPadding(padding, 0, padding, 0)
            } else if (startX1 == 0.0f && startY1 != 0.0f && startY1 != 1.0f && endX3 == 1.0f && endY3 != 1.0f) {
                photoView?.setPadding(0, padding, 0, padding)
            } else if (startX1 == 0.0f && startY1 != 0.0f && startY1 != 1.0f && startX4 == 0.0f && startY4 != 1.0f) {
                photoView?.setPadding(0, padding, padding, padding)
            } else if (startX1 != 0.0f && startY1 != 1.0f && startY1 == 0.0f && endX2 != 1.0f && endY2 == 0.0f) {
                photoView?.setPadding(padding, 0, padding, padding)
            } else if (endX2 == 1.0f && endY2 != 0.0f && endY2 != 1.0f && endX3 == 1.0f && endY3 != 1.0f) {
                photoView?.setPadding(padding, padding, 0, padding)
            } else if (endX3 != 0.0f && endX3 != 1.0f && endY3 == 1.0f && startX4 != 1.0f && startY4 == 1.0f) {
                photoView?.setPadding(padding, padding, padding, 0)
            } else if (startX1 != 0.0f && startX1 != 1.0f && startY1 != 0.0f && startY1 != 1.0f &&
                endX3 != 0.0f && endX3 != 1.0f && endY3 != 0.0f && endY3 != 1.0f
            ) {
                photoView?.setPadding(padding, padding, padding, padding)
            }
        }
    }

    fun setOuterPadding(padding: Int) {
        this.outerPadding = padding
        for (i in 0 until imgs.size) {
            val index = 4 * i
            // Cells are scaled into the area left after padding on both sides, then shifted by the
            // padding. Example: width 1080, padding 20, fraction 0.5 gives 0.5 * 1040 = 520, so
            // left margin 540.
            val startX = (layouts[index].split(":")[0].toFloat() * (layoutWidth - 2 * padding)).toInt()
            val startY = (layouts[index].split(":")[1].toFloat() * (layoutHeight - 2 * padding)).toInt()
            val endX = (layouts[index + 2].split(":")[0].toFloat() * (layoutWidth - 2 * padding)).toInt()
            val endY = (layouts[index + 2].split(":")[1].toFloat() * (layoutHeight - 2 * padding)).toInt()
            val width = abs(endX - startX)
            val height = abs(endY - startY)
            val params = RelativeLayout.LayoutParams(width, height)
            params.leftMargin = startX + outerPadding
            params.topMargin = startY + outerPadding
            getChildAt(i)?.layoutParams = params
            // The hit areas follow the cells as laid out.
            bounds.getOrNull(i)?.set(params.leftMargin, params.topMargin, params.leftMargin + width, params.topMargin + height)
        }
        // The group itself gets bottom padding only; the other outer edges come from the cell
        // margins above.
        this.setPadding(0, 0, 0, padding)
    }

    fun setBackground(background: Int) {
        // Stored so relayout can reapply it.
        this.backgroundRes = background
        this.setBackgroundResource(backgroundRes)
    }


    private fun moveDragImage(x: Int, y: Int) {
        dragImage?.let { image ->
            windowParams?.alpha = 0.5f
            // Keeps the finger's offset within the image; the window's alpha is set again on every
            // move.
            windowParams?.x = x - offsetX
            windowParams?.y = y - offsetY
            windowManager?.updateViewLayout(image, windowParams)
        }
    }

    private fun showDragImage(bitmap: Bitmap, x: Int, y: Int) {
        // Any existing copy is removed first, so at most one overlay window exists.
        removeDragImage()
        val params = WindowManager.LayoutParams()
        windowParams = params
        params.gravity = Gravity.TOP or Gravity.LEFT
        val scale = 1.05f
        // The copy is 5% larger and shifted back by half the extra to stay centered. Example: a
        // 400 by 300 bitmap gives a 420 by 315 window moved 10 left and 7 up.
        params.x = x - offsetX - (bitmap.width * 0.05f).toInt() / 2
        params.y = y - offsetY - (bitmap.height * 0.05f).toInt() / 2

        params.width = (bitmap.width * scale).toInt()
        params.height = (bitmap.height * scale).toInt()
        // FLAG_NOT_TOUCHABLE lets touches pass through the overlay, so the drag gesture keeps
        // reaching this group.
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
        params.format = PixelFormat.TRANSLUCENT
        params.windowAnimations = 0

        params.alpha = 0.5f

        val imageView = ImageView(appContext)
        imageView.setImageBitmap(bitmap)
        windowManager = appContext?.getSystemService(Context.WINDOW_SERVICE) as? WindowManager
        windowManager?.addView(imageView, windowParams)
        dragImage = imageView
        dragImage?.alpha = 0.5f
    }

    private fun removeDragImage() {
        if (dragImage != null) {
            // Clearing the reference matters because onTouchEvent handles events only while
            // dragImage is set.
            windowManager?.removeView(dragImage)
            dragImage = null
        }
    }

    fun setEntity(entity: ModelEntity) {
        this.modelEntity = entity
        // Only the parsed layout is stored; views change only on the next relayout.
        layouts = parseLayoutRules(entity.points, entity.polygons)
    }

    fun setImgs(paths: List<String>) {
        // The list is kept, not copied, and swaps later reorder it.
        imgs = paths
    }

    override fun setLayoutMode(layoutMode: Int) {
        // Setting the same mode again does nothing, so no relayout happens.
        if (this.layoutMode == layoutMode) {
            return
        }
        this.layoutMode = layoutMode
        // 0: 1:1, 1: 3:4, 2: 4:3, 3: 16:9 (width:height)
        when (layoutMode) {
            // Height comes from the current width. Example: width 1080 gives 1080, 1440, 810 or
            // 607 for modes 0 to 3; any other mode keeps the old height but still relays out.
            0 -> layoutHeight = layoutWidth
            1 -> layoutHeight = layoutWidth * 4 / 3
            2 -> layoutHeight = layoutWidth * 3 / 4
            3 -> layoutHeight = layoutWidth * 9 / 16
        }
        relayout(layoutWidth, layoutHeight)
    }
}
