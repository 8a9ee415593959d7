/*
 * Shows an image that can be dragged with one finger and pinch-zoomed, keeping its own transform
 * matrix and pushing it to the ImageView after every change. Each layout replaces that matrix with
 * a plain translation that centres the drawable, which drops any earlier zoom and pan. Touch
 * events go first to the scale detector and then to the drag handling, so both can act on the same
 * move events. Lifting the finger shifts the image to close gaps at the view edges, using
 * matrixRectF to read the drawable bounds under the current transform.
 */
package com.dordevex.picsstitch.stitch.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Matrix
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ScaleGestureDetector

import androidx.appcompat.widget.AppCompatImageView

import base.android.app.debug.LogUtil

import kotlin.math.abs

class MyImageView : AppCompatImageView {
    /**
     * Null until the first layout runs centerImage; scaleMatrix and translateMatrix do nothing
     * before then.
     */
    var transformMatrix: Matrix? = null
    var scaleDetector: ScaleGestureDetector? = null
    /**
     * Never reassigned, so each onScale adds scaleFactor minus 1 to totalScale.
     */
    private var lastScaleFactor = 1f
    /**
     * Running zoom estimate that applyZoom uses to choose between scaling, refitting or ignoring a
     * pinch; for example, factors 1.1 then 1.2 take it from 1 to 1.3.
     */
    private var totalScale = 1f

    var lastTouchX: Float = 0f
    var lastTouchY: Float = 0f

    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet) {
        initScaleDetector()
    }

    constructor(context: Context, attributeSet: AttributeSet, defStyleAttr: Int) : super(context, attributeSet, defStyleAttr) {
        initScaleDetector()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        scaleDetector?.onTouchEvent(event)
        event?.let {
            when (it.action) {
                MotionEvent.ACTION_DOWN -> {
                    lastTouchX = event.x
                    lastTouchY = event.y
                }
                MotionEvent.ACTION_MOVE -> {
                    // pan only once the finger has moved more than 2px on either axis
                    if (abs(event.x - lastTouchX).toInt() > 2 || abs(event.y - lastTouchY).toInt() > 2) {
                        translateMatrix(it.x - lastTouchX, it.y - lastTouchY)
                        lastTouchX = it.x
                        lastTouchY = it.y
                        // Cancels a pending long press so that a drag is not also reported as one.
                        cancelLongPress()
                    }
                }
                MotionEvent.ACTION_UP -> {
                    constrainToBounds()
                }
            }
        }

        return super.onTouchEvent(event)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        val rect = matrixRectF
        LogUtil.log("Sean--->${rect.right} + ${rect.left} + ${rect.bottom} + ${rect.top} + width:$width + height$height")
        centerImage()
    }

    private fun initScaleDetector() {
        scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.OnScaleGestureListener {

            override fun onScaleEnd(detector: ScaleGestureDetector?) {
            }

            override fun onScaleBegin(detector: ScaleGestureDetector?): Boolean {
                return true
            }

            override fun onScale(detector: ScaleGestureDetector?): Boolean {
                detector?.let {
                    val scaleFactor = it.scaleFactor
                    totalScale += scaleFactor-lastScaleFactor
                    LogUtil.log("Sean--->totalScale$totalScale")
                    applyZoom(scaleFactor)
                }
                return true
            }
        })
    }

    // moves the image back so that no gap remains at the view's edges
    private fun constrainToBounds() {
        val rect = matrixRectF
        // The right-edge gap is checked before the left one; for example, a right edge at 1000 in
        // a 1080-wide view shifts the image 80px right.
        val deltaX = when {
            rect.right < width -> width - rect.right
            rect.left > 0 -> -rect.left
            else -> 0f
        }
        val deltaY = when {
            rect.bottom < height -> height - rect.bottom
            rect.top > 0 -> -rect.top
            else -> 0f
        }
        translateMatrix(deltaX, deltaY)
    }

    private fun centerImage() {
        val rect = matrixRectF
        // Half the difference between the view size and the drawable size on each axis; on the
        // first layout transformMatrix is null, so the raw intrinsic size is used, and a 1080-wide
        // view with an 800px image gives an offset of 140.
        val deltaX = width - (rect.right - rect.left)
        val deltaY = (height - (rect.bottom - rect.top)) / 2
        val matrix = Matrix()
        matrix.postTranslate(deltaX / 2, deltaY)
        transformMatrix = matrix
        // ImageView draws through this matrix only when its scale type is MATRIX.
        super.setImageMatrix(transformMatrix)
    }

    private fun fitToScreen() {
        val rect = matrixRectF
        when {
            // Fills the longer view side only when the image already reaches past that side's
            // start edge; for example, a 1350px-wide image in a 1080px view scales by 0.8. In
            // every other case nothing changes.
            width > height && rect.left <= 0 -> {
                val scale = width / (rect.right - rect.left)
                scaleMatrix(scale, scale)
            }
            height >= width && rect.top <= 0 -> {
                val scale = height / (rect.bottom - rect.top)
                scaleMatrix(scale, scale)
            }
        }
    }

    private fun applyZoom(scale: Float) {
        when {
            // Scales about the view's origin only while totalScale is between 1 and 2; below 1 the
            // image is refitted instead, and above 2 the pinch is ignored although totalScale
            // keeps changing.
            totalScale in 1.0f..2.0f -> scaleMatrix(scale, scale)
            totalScale <= 1 -> fitToScreen()
        }
    }

    private fun scaleMatrix(scaleWidth: Float, scaleHeight: Float) {
        transformMatrix?.postScale(scaleWidth, scaleHeight)
        super.setImageMatrix(transformMatrix)
    }

    private fun translateMatrix(x: Float, y: Float) {
        transformMatrix?.postTranslate(x, y)
        super.setImageMatrix(transformMatrix)
    }

    // drawable bounds mapped through the current transform
    private val matrixRectF: RectF
        get() {
            val rect = RectF()
            // With no drawable the rect stays empty at zero.
            this.drawable?.run {
                rect.set(0f, 0f, intrinsicWidth.toFloat(), intrinsicHeight.toFloat())
                transformMatrix?.mapRect(rect)
            }
            return rect
        }

    private val scale: Float
        get() {
            val f = FloatArray(9)
            // Reads the ImageView's own image matrix rather than transformMatrix and returns its
            // horizontal scale entry.
            matrix.getValues(f)
            return f[Matrix.MSCALE_X]
        }

}
