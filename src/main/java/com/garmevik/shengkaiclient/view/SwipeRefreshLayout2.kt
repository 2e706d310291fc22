/*
 * Refresh layout that stops claiming a gesture once it turns horizontal. Horizontally scrolling
 * children keep receiving the touch stream, while vertical pulls still reach the normal refresh
 * handling.
 */
package com.garmevik.shengkaiclient.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

class SwipeRefreshLayout2 : SwipeRefreshLayout {
  private var startX = 0f
  private var startY = 0f
  private var mTouchSlop = 0
  private var mIsEnabled = false

  /**
   * This constructor leaves mTouchSlop at zero, so any sideways move larger than the vertical one
   * counts as horizontal.
   */
  constructor(context: Context) : super(context)

  constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
    val configuration = ViewConfiguration.get(context)
    mTouchSlop = configuration.scaledTouchSlop
  }

  override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
    when (ev.action) {
      MotionEvent.ACTION_DOWN -> {
        startY = ev.y
        startX = ev.x
        mIsEnabled = false
      }
      MotionEvent.ACTION_MOVE -> {
        if (mIsEnabled) return false // 横向滑动中，不拦截事件
        val endY = ev.y
        val endX = ev.x
        val disX = Math.abs(endX - startX)
        val disY = Math.abs(endY - startY)
        // With a slop of 8, a move of 12 across and 5 down counts as horizontal. The flag then
        // makes every later move skip interception until the next down.
        if (disX > mTouchSlop && disX > disY) {
          mIsEnabled = true
          return false
        }
      }
      // Cleared when the gesture ends so the next one is judged afresh.
      MotionEvent.ACTION_UP -> mIsEnabled = false
      MotionEvent.ACTION_CANCEL -> mIsEnabled = false
    }
    return super.onInterceptTouchEvent(ev)
  }

}
