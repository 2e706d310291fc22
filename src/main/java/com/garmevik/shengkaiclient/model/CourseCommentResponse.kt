/*
 * Models a comment whose replies nest as the same type, forming a tree.
 */
package com.garmevik.shengkaiclient.model

/**
 * Replies start as an empty mutable list when constructed without them.
 */
data class CourseCommentResponse(
    val Id: String?,
    val Comment: String?,
    val Date: String?,
    val IsAudit: Boolean?,
    val UserId: String?,
    val UserName: String?,
    val UserAvatar: String?,
    val Comments: MutableList<CourseCommentResponse> = mutableListOf()
)
