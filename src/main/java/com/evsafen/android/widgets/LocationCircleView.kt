/*
 * Draws a circle with a fixed radius at the view's centre, tinted with the primary colour. In
 * straight mode the circle is filled and outlined. In inverted mode the whole view is tinted, the
 * circle is outlined, and its inside is then cleared to leave a hole. The inverted flag is read on
 * each onDraw, so a change takes effect after the next invalidate.
 */
package com.evsafen.android.widgets

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

import com.evsafen.android.R
import com.evsafen.android.extensions.dp2px
import com.evsafen.android.extensions.getResColor

class LocationCircleView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {
    var inverted = false

    private val radius: Float = 100.dp2px.toFloat()

    /**
     * CLEAR mode erases the pixels it covers, whatever colour is set.
     */
    private val transparentPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
        color = getResColor(R.color.transparent)
        alpha = 255
    }

    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        xfermode = PorterDuffXfermode(PorterDuff.Mode.OVERLAY)
        color = getResColor(R.color.colorPrimary)
        // 12% of 255 gives 30.6, which truncates to an alpha of 30; the 38% stroke works out to
        // 96.
        alpha = (255 * 0.12f).toInt()
    }

    private val strokePaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        xfermode = PorterDuffXfermode(PorterDuff.Mode.OVERLAY)
        color = getResColor(R.color.colorPrimary)
        alpha = (255 * 0.38f).toInt()
        strokeWidth = 1.dp2px.toFloat()
    }

    /**
     * Worked out once, from the view's size at first use. For example, with a width of 1080 px and
     * a radius of 300 px, the left edge is 540 − 300 = 240.
     */
    private val circleRect: RectF by lazy {
        RectF(width/2 - radius,
              height/2 - radius,
              width/2 + radius,
              height/2 + radius)
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        canvas?.let {
            when (inverted) {
                true -> drawInverted(it)
                false -> drawStraight(it)
            }
        }
    }

    private fun drawStraight(canvas: Canvas) {
        // A corner radius equal to half the rectangle's side turns the rounded rectangle into a
        // circle.
        canvas.drawRoundRect(circleRect, radius, radius, fillPaint)
        canvas.drawRoundRect(circleRect, radius, radius, strokePaint)
    }

    private fun drawInverted(canvas: Canvas) {
        canvas.drawPaint(fillPaint)
        canvas.drawRoundRect(circleRect, radius, radius, strokePaint)
        // Drawn last so that it clears the tint, and the inner half of the stroke, inside the
        // circle.
        canvas.drawRoundRect(circleRect, radius, radius, transparentPaint)
    }
}
