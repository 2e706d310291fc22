/*
 * Holds the ID and name returned for an uploaded image.
 */
package com.garmevik.shengkaiclient.model

data class UploadImageResponse(
    val Id: String,
    val Name: String,
)
