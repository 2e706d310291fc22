/*
 * Groups view statistics, a course detail record and an optional catalog string.
 */
package com.garmevik.shengkaiclient.model

data class CourseDetailResponse(
    val Stat: CourseStatResponse,
    val CourseDetail: TeacherCourseResponse,
    val Catalog:String?
)
