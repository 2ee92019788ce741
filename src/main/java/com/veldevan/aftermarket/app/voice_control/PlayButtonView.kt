/*
 * Draws a round play/stop button for voice messages that also works as a playback progress ring.
 * Callers drive it with setPlaying, which switches to the stop icon and stores progress against a
 * maximum, and setStopped, which shows the play icon and resets progress; both redraw the view.
 * onDraw paints the centred icon, then a full background circle, then a progress arc over that
 * circle. The arc length comes from the stored progress and maximum. All geometry comes from
 * dimension resources read at construction, not from the measured view size.
 */
package com.veldevan.aftermarket.app.voice_control

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

import androidx.core.content.ContextCompat

import com.veldevan.aftermarket.R

class PlayButtonView : View {

    private val viewSize: Int = resources.getDimensionPixelSize(R.dimen.voice_message_button_size)
    private val viewCenter: Float = viewSize / 2f
    private val strokeSize: Float =
        resources.getDimensionPixelSize(R.dimen.voice_message_button_stroke_width).toFloat()
    private val circleColor: Int = ContextCompat.getColor(context, R.color.voice_messages_play_bg)
    private val arcColor: Int = ContextCompat.getColor(context, R.color.voice_messages_play_progress)

    /**
     * Inset by half the stroke width on every side so the stroked circle and arc stay inside the
     * viewSize square instead of being clipped at its edges.
     */
    private val drawingRect = RectF(
        0f + strokeSize / 2,
        0f + strokeSize / 2,
        viewSize - strokeSize / 2,
        viewSize - strokeSize / 2
    )

    private val iconPaint: Paint = Paint()
    private val circlePaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val arcPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)

    private var viewState = State.STATE_STOPPED
    /**
     * Progress and its upper bound. setStopped sets these to -1 and 0, which makes getAngle return
     * a full ring.
     */
    private var currentValue: Int = 0
    private var maxValue: Int = 0

    private val playIcon: Bitmap
    private val stopIcon: Bitmap


    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int)
            : super(context, attrs, defStyleAttr)

    init {

        iconPaint.isFilterBitmap = true

        circlePaint.apply {
            style = Paint.Style.STROKE
            strokeWidth = strokeSize
            isAntiAlias = true
            color = circleColor
        }

        arcPaint.apply {
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
            strokeWidth = strokeSize
            isAntiAlias = true
            color = arcColor
        }

        val options = BitmapFactory.Options()
        options.inPreferredConfig = Bitmap.Config.ARGB_8888
        playIcon = BitmapFactory.decodeResource(resources, R.drawable.ic_play_arrow_black_24dp, options)
        stopIcon = BitmapFactory.decodeResource(resources, R.drawable.ic_stop_black_24dp, options)
        setLayerType(View.LAYER_TYPE_SOFTWARE, null)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        drawPlayStopIcon(canvas)
        drawCircleBg(canvas)
        drawArc(canvas)
    }

    private fun drawPlayStopIcon(canvas: Canvas) {
        when (viewState) {
            State.STATE_STOPPED -> {
                canvas.drawBitmap(
                    playIcon,
                    viewCenter - playIcon.width / 2,
                    viewCenter - playIcon.height / 2,
                    iconPaint
                )
            }
            State.STATE_PLAYING -> {
                canvas.drawBitmap(
                    stopIcon,
                    viewCenter - stopIcon.width / 2,
                    viewCenter - stopIcon.height / 2,
                    iconPaint
                )
            }
        }
    }

    private fun drawCircleBg(canvas: Canvas) {
        canvas.drawOval(drawingRect, circlePaint)
    }

    private fun drawArc(canvas: Canvas) {
        val sweep = getAngle(currentValue)
        canvas.save()
        // Rotating 90 degrees about the centre moves angle 0 from the right edge to the bottom, so
        // the arc starts at the bottom and sweeps clockwise from there.
        canvas.rotate(90f, viewCenter, viewCenter)
        canvas.drawArc(drawingRect, 0f, sweep, false, arcPaint)
        canvas.restore()
    }

    private fun getAngle(value: Int): Float {
        // Turns the fraction of maxValue into degrees: for example, 2500 of 10000 gives 90. A
        // negative value or a maxValue of 0 falls back to 360, a complete ring.
        return if (value > -1 && maxValue > 0) {
            value.toFloat() / maxValue * 360
        } else {
            360f
        }
    }

    fun setStopped() {
        viewState = State.STATE_STOPPED
        currentValue = -1
        maxValue = 0
        invalidate()
    }

    fun setPlaying(progress: Int, playbackDurationMillis: Int) {
        viewState = State.STATE_PLAYING
        // do not set values if the progress is lower than the current one
        if (progress < 0 || progress > this.currentValue) {
            // setStopped leaves currentValue at -1, so a first progress of 0 is accepted. A
            // negative progress is always stored, and getAngle then draws a full ring.
            this.currentValue = progress
            this.maxValue = playbackDurationMillis
            invalidate()
        }
    }

    enum class State { STATE_STOPPED, STATE_PLAYING }
}
