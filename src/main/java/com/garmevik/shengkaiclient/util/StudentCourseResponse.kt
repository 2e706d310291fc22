/*
 * Bundles a required Teacher string with its course items, which default to an empty list.
 */
package com.garmevik.shengkaiclient.util

data class StudentCourseResponse(
    val Teacher: String,
    val Courses: List<StudentCourseItem> = arrayListOf()
)
