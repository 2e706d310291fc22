/*
 * Converts whole dp and sp values to pixels using the system display metrics, not an activity's.
 */
package com.garmevik.shengkaiclient.util

import android.content.res.Resources
import android.util.TypedValue

object DensityUtils {
    fun dp2px(dp: Int) = toPx(TypedValue.COMPLEX_UNIT_DIP, dp)

    fun sp2px(sp: Int) = toPx(TypedValue.COMPLEX_UNIT_SP, sp)

    /**
     * Adding 0.5 before toInt rounds, so 10.6 px becomes 11.
     */
    private fun toPx(unit: Int, value: Int) =
        (TypedValue.applyDimension(unit, value.toFloat(), Resources.getSystem().displayMetrics) + 0.5f).toInt()
}
