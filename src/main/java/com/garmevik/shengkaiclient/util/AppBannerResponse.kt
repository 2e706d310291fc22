/*
 * Response shape holding one banner image URL.
 */
package com.garmevik.shengkaiclient.util

data class AppBannerResponse(val ImageUrl: String)
