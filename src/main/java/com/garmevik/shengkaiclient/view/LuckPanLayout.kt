package com.garmevik.shengkaiclient.view

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import com.garmevik.shengkaiclient.util.DensityUtils
import kotlin.random.Random

/**
 * Holds the RotatePan and draws the pointer above its top. rotate() spins the pan and reports the
 * index of the sector that stops under the pointer.
 */
class LuckPanLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    interface AnimationEndListener {
        fun endAnimation(position: Int)
    }

    private var listener: AnimationEndListener? = null
    private var animator: ObjectAnimator? = null
    private val pointerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#E53935") }
    private val pointerPath = Path()

    fun setAnimationEndListener(listener: AnimationEndListener) {
        this.listener = listener
    }

    private val pan: RotatePan?
        get() = (0 until childCount).map { getChildAt(it) }.filterIsInstance<RotatePan>().firstOrNull()

    /**
     * Spins the pan, after [delay] ms, so that sector [position] stops under the pointer; -1 stops
     * at a random angle. A call while it still spins, or before the pan has labels, is ignored.
     */
    fun rotate(position: Int, delay: Int) {
        val pan = pan ?: return
        if (pan.count == 0 || animator?.isRunning == true) return
        val from = pan.rotation
        // Sector i is under the pointer when the rotation is -i * sweep (mod 360).
        val stop = if (position == -1) Random.nextFloat() * 360f
        else ((360f - position * pan.sweep) % 360f + 360f) % 360f
        val base = from - from % 360f
        val to = base + 360f * 5 + stop
        animator = ObjectAnimator.ofFloat(pan, View.ROTATION, from, to).apply {
            duration = 3000
            startDelay = delay.toLong()
            interpolator = DecelerateInterpolator()
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    listener?.endAnimation(pan.pointedIndex())
                }
            })
            start()
        }
    }

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        val pan = pan ?: return
        // A triangle pointing down onto the pan's top edge.
        val cx = pan.left + pan.width / 2f
        val top = pan.top.toFloat()
        val half = DensityUtils.dp2px(10).toFloat()
        pointerPath.reset()
        pointerPath.moveTo(cx - half, top - half)
        pointerPath.lineTo(cx + half, top - half)
        pointerPath.lineTo(cx, top + half * 2)
        pointerPath.close()
        canvas.drawPath(pointerPath, pointerPaint)
    }
}
