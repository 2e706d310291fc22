/*
 * Carries a VOD upload's address and auth, plus its video and request IDs.
 */
package com.garmevik.shengkaiclient.model

data class VODUploadAddressResponse(
    val UploadAddress: String,
    val VideoId: String,
    val RequestId: String,
    val UploadAuth: String
)
