/*
 * Describes one teacher course video: poster, links, knowledge points, size, duration, audit flag
 * and creator.
 */
package com.garmevik.shengkaiclient.model

data class TeacherCourseResponse(
    val ID: String,
    val Title: String,
    val VideoPoster: String,
    val VideoUrl: String,
    val VideoM3U8: String?,
    val KnowledgePoints: String,
    val VideoWidth: String = "",
    val VideoHeight: String = "",
    val VideoDuration: String = "",
    val IsAudit: Boolean = false,
    val CreateTime: String = "",
    val TeacherName: String = "",
    val CoverUrl: String = ""
)
