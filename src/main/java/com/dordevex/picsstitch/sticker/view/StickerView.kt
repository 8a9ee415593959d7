package com.dordevex.picsstitch.sticker.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Point
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import app.util.GeometryUtils
import com.blankj.utilcode.util.ColorUtils
import com.dordevex.picsstitch.R
import kotlin.math.atan2
import kotlin.math.hypot

/**
 * The sticker layer laid over the photos. One finger moves a sticker, two fingers scale and turn
 * it. A touch that misses every sticker is left to the views underneath.
 */
class StickerView(context: Context, attrs: AttributeSet) : View(context, attrs) {

    private class Sticker(val bitmap: Bitmap, val rect: RectF, var angle: Float = 0f)

    private val stickers = mutableListOf<Sticker>()
    private var selected: Sticker? = null

    private val framePaint = Paint().apply {
        style = Paint.Style.STROKE
        strokeWidth = 4f
        color = ColorUtils.getColor(R.color.color_576b95)
    }

    private var lastX = 0f
    private var lastY = 0f
    private var lastDistance = 0f
    private var lastAngle = 0f

    /**
     * Centres the sticker in this view at its own size and selects it.
     */
    fun addSticker(bitmap: Bitmap) {
        val rect = RectF(0f, 0f, bitmap.width.toFloat(), bitmap.height.toFloat())
        rect.offset(width / 2f - rect.centerX(), height / 2f - rect.centerY())
        val sticker = Sticker(bitmap, rect)
        stickers.add(sticker)
        selected = sticker
        invalidate()
    }

    /**
     * Drops the selection frame, so a capture of this view holds the stickers alone.
     */
    fun clearSelection() {
        selected = null
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        for (sticker in stickers) {
            canvas.save()
            canvas.rotate(sticker.angle, sticker.rect.centerX(), sticker.rect.centerY())
            canvas.drawBitmap(sticker.bitmap, null, sticker.rect, null)
            if (sticker === selected) {
                canvas.drawRect(sticker.rect, framePaint)
            }
            canvas.restore()
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                selected = findSticker(event.x, event.y)
                invalidate()
                // Not consumed, so the photos below keep their long-press drag.
                if (selected == null) return false
                lastX = event.x
                lastY = event.y
            }
            MotionEvent.ACTION_POINTER_DOWN -> if (event.pointerCount == 2) {
                lastDistance = distance(event)
                lastAngle = angle(event)
            }
            MotionEvent.ACTION_MOVE -> {
                val sticker = selected ?: return false
                if (event.pointerCount >= 2) {
                    val distance = distance(event)
                    val angle = angle(event)
                    // Turns around the midpoint of the fingers and grows with their distance.
                    GeometryUtils.rotateRect(
                        sticker.rect,
                        (event.getX(0) + event.getX(1)) / 2,
                        (event.getY(0) + event.getY(1)) / 2,
                        angle - lastAngle
                    )
                    sticker.angle += angle - lastAngle
                    if (lastDistance > 0f) GeometryUtils.scaleRect(sticker.rect, distance / lastDistance)
                    lastDistance = distance
                    lastAngle = angle
                } else {
                    sticker.rect.offset(event.x - lastX, event.y - lastY)
                    lastX = event.x
                    lastY = event.y
                }
                invalidate()
            }
            MotionEvent.ACTION_POINTER_UP -> {
                // The finger that stays down goes on moving the sticker from where it is.
                val remaining = if (event.actionIndex == 0) 1 else 0
                lastX = event.getX(remaining)
                lastY = event.getY(remaining)
            }
        }
        return true
    }

    /**
     * The topmost sticker under the point: the point is turned back by the sticker's angle around
     * its centre and tested against its unturned bounds.
     */
    private fun findSticker(x: Float, y: Float): Sticker? = stickers.lastOrNull { sticker ->
        val point = Point(x.toInt(), y.toInt())
        GeometryUtils.rotatePoint(point, sticker.rect.centerX(), sticker.rect.centerY(), -sticker.angle)
        sticker.rect.contains(point.x.toFloat(), point.y.toFloat())
    }

    private fun distance(event: MotionEvent) =
        hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1))

    private fun angle(event: MotionEvent) = Math.toDegrees(
        atan2((event.getY(1) - event.getY(0)).toDouble(), (event.getX(1) - event.getX(0)).toDouble())
    ).toFloat()
}
