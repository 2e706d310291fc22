/*
 * Maps a server catalog record onto CourseCatalogEntity, copying id, name, parent id and video
 * limit. ParentName is not carried over. A null ParentId marks a top-level entry.
 */
package com.garmevik.shengkaiclient.util

import com.garmevik.shengkaiclient.entity.CourseCatalogEntity

data class CourseCatalogResponse(
        val ID: String,
        val Name: String,
        val VideoLimit: Int = 0,
        val ParentName: String? = null,
        val ParentId: String? = null
) {
    fun toCourseCatalogEntity(): CourseCatalogEntity {
        val entity = CourseCatalogEntity()
        entity.id = ID
        entity.name = Name
        entity.parentId = ParentId
        entity.videoLimit = VideoLimit
        return entity
    }
}
