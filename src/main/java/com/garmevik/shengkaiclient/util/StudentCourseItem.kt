/*
 * Holds one course entry as plain values, with video size and duration kept as strings; every
 * property defaults to empty or false, so an instance can be built from any subset.
 */
package com.garmevik.shengkaiclient.util

data class StudentCourseItem(
    val CourseCatalogID: String = "",
    val TeacherID: String = "",
    val Title: String = "",
    val KnowledgePoints: String = "",
    val VideoPoster: String = "",
    val VideoUrl: String = "",
    val VideoWidth: String = "",
    val VideoHeight: String = "",
    val VideoDuration: String = "",
    val IsAudit: Boolean = false,
    val CreateTime: String = "",
    val ID: String = ""
)
