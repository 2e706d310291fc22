package com.garmevik.shengkaiclient.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import com.garmevik.shengkaiclient.util.DensityUtils

/**
 * The lottery wheel: one coloured sector per label, sector 0 centred at the top and the others
 * following clockwise. LuckPanLayout turns it through its rotation.
 */
class RotatePan @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private var labels: List<String> = emptyList()
    private val colors = intArrayOf(
        Color.parseColor("#FFD54F"),
        Color.parseColor("#FF8A65"),
        Color.parseColor("#4FC3F7"),
        Color.parseColor("#AED581")
    )
    private val sectorPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#333333")
        textAlign = Paint.Align.CENTER
        textSize = DensityUtils.sp2px(14).toFloat()
    }
    private val oval = RectF()

    val count: Int
        get() = labels.size

    fun setStr(vararg strs: String) {
        labels = strs.toList()
        invalidate()
    }

    /** The degrees each sector spans. */
    val sweep: Float
        get() = 360f / labels.size

    /**
     * The index of the sector under a pointer at the top, from the current rotation (clockwise):
     * sector i sits at i * sweep + rotation degrees from the top.
     */
    fun pointedIndex(): Int {
        val fromTop = ((360f - rotation % 360f) % 360f + 360f) % 360f
        return Math.round(fromTop / sweep) % labels.size
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val size = minOf(measuredWidth, measuredHeight)
        setMeasuredDimension(size, size)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (labels.isEmpty()) return
        val cx = width / 2f
        val cy = height / 2f
        val radius = minOf(cx, cy)
        oval.set(cx - radius, cy - radius, cx + radius, cy + radius)
        for (i in labels.indices) {
            // With an odd count the last sector would match the first: it takes the next colour.
            var c = i % colors.size
            if (i == labels.size - 1 && i > 0 && c == 0) c = 1
            sectorPaint.color = colors[c]
            canvas.drawArc(oval, -90f - sweep / 2 + i * sweep, sweep, true, sectorPaint)
            canvas.save()
            canvas.rotate(i * sweep, cx, cy)
            canvas.drawText(labels[i], cx, cy - radius * 0.65f, textPaint)
            canvas.restore()
        }
    }
}
