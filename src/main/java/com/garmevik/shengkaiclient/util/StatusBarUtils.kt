/*
 * Makes an activity draw under a transparent status bar by changing its window flags and system UI
 * visibility.
 */
package com.garmevik.shengkaiclient.util

import android.app.Activity
import android.graphics.Color
import android.view.View
import android.view.WindowManager

object StatusBarUtils {
    /**
     * Lays the activity out under a transparent status bar.
     */
    @Suppress("DEPRECATION")
    fun translucent(activity: Activity) {
        activity.window.apply {
            // The window paints statusBarColor only while the translucent flag is clear and the
            // bar-background flag is set.
            clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            statusBarColor = Color.TRANSPARENT
        }
    }
}
