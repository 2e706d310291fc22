/*
 * Holds two integer view counters, one overall and one for today.
 */
package com.garmevik.shengkaiclient.model

data class CourseStatResponse(
    val ViewTimes: Int,
    val TodayViewTimes: Int
)
