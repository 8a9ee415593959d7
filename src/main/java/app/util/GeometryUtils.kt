package app.util

import android.graphics.Point
import android.graphics.RectF
import kotlin.math.cos
import kotlin.math.sin

object GeometryUtils {

    // Moves a RectF in place so that its center is rotated around a given pivot by angleDeg degrees.
    // The size of the rect does not change.
    fun rotateRect(rect: RectF, pivotX: Float, pivotY: Float, angleDeg: Float) {
        val centerX = rect.centerX()
        val centerY = rect.centerY()

        val sin: Float = sin(Math.toRadians(angleDeg.toDouble())).toFloat()
        val cos: Float = cos(Math.toRadians(angleDeg.toDouble())).toFloat()

        val tempX = centerX - pivotX
        val tempY = centerY - pivotY

        // Rotates the offset from the pivot; with y pointing down, positive angles turn clockwise
        // on screen. Example: center (10,0), pivot (0,0), 90° gives (0,10).
        val rotX: Float = pivotX + (tempX * cos) - (tempY * sin)
        val rotY: Float = pivotY + (tempY * cos) + (tempX * sin)

        rect.offset(rotX - centerX, rotY - centerY)
    }

    // Rotates a Point in place around a given pivot by angleDeg degrees.
    fun rotatePoint(p: Point, pivotX: Float, pivotY: Float, angleDeg: Float) {
        val sin: Float = sin(Math.toRadians(angleDeg.toDouble())).toFloat()
        val cos: Float = cos(Math.toRadians(angleDeg.toDouble())).toFloat()

        val tempX = p.x - pivotX
        val tempY = p.y - pivotY

        val rotX: Float = pivotX + (tempX * cos) - (tempY * sin)
        val rotY: Float = pivotY + (tempY * cos) + (tempX * sin)

        // toInt truncates toward zero, so repeated small rotations can drift.
        p.set(rotX.toInt(), rotY.toInt())
    }
    // Scales a RectF in place while keeping its center fixed.
    fun scaleRect(rect: RectF, scale: Float) {
        val w = rect.width()
        val h = rect.height()

        val newW = w * scale
        val newH = h * scale

        // Half of the growth goes to each side. Example: width 100, scale 1.5 gives dw 25, so left
        // moves 25 left and right moves 25 right.
        val dw = (newW - w) / 2
        val dh = (newH - h) / 2

        rect.left -= dw
        rect.top -= dh
        rect.right += dw
        rect.bottom += dh
    }

}
