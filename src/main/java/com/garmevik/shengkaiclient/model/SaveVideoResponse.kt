/*
 * Carries a boolean outcome flag alongside a message string.
 */
package com.garmevik.shengkaiclient.model

data class SaveVideoResponse(
    val Ret: Boolean,
    val Message: String
)
