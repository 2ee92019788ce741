/*
 * Draws a blue stroked circle centred in the view, with a green marker bitmap whose bottom edge
 * rests on the centre, and exposes the drawn radius to callers. Each onDraw recomputes the radius
 * from the current size, so radius reads 0 until the first draw. A one-shot listener fires after
 * that draw, so callers can read the radius from it.
 */
package com.veldevan.aftermarket.app.poi

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

import com.veldevan.aftermarket.R

class CircleView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    private val mPaint = Paint()

    var radius: Float = 0f
        private set

    private var mOnFirstDrawListener: OnFirstDrawListener? = null

    init {
        mPaint.style = Paint.Style.STROKE
        mPaint.color = Color.rgb(65, 95, 145)
        mPaint.strokeWidth = 5f
    }

    fun setOnFirstDrawListener(listener: OnFirstDrawListener) {
        mOnFirstDrawListener = listener
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        val w = width.toFloat()
        val h = height.toFloat()
        // The radius is a third of the shorter side: a 300x600 view gives min 300, so the radius
        // is 100.
        radius = Math.min(w, h) / 3

        val cx = w / 2
        val cy = h / 2

        canvas.drawCircle(cx, cy, radius, mPaint)

        // Marker tip sits on the circle's center
        val bitmap = BitmapFactory.decodeResource(resources, R.drawable.marker_green)
        canvas.drawBitmap(bitmap, (cx - bitmap.width / 2), (cy - bitmap.height), null)

        // Notify only once, on the first draw
        if (mOnFirstDrawListener != null) {
            mOnFirstDrawListener!!.onFirstDraw()
            mOnFirstDrawListener = null
        }
    }

    interface OnFirstDrawListener {
        fun onFirstDraw()
    }
}
