/*
 * Pairs a catalog's ID and name with its courses, defaulting to none.
 */
package com.garmevik.shengkaiclient.model

data class TeacherCourseMapResponse(
    val CatalogID: String,
    val CatalogName: String,
    val Courses: List<TeacherCourseResponse> = emptyList()
)
