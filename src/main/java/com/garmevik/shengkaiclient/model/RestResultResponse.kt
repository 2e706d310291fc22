/*
 * Generic wrapper with success flag, message and nullable payload, all defaulted.
 */
package com.garmevik.shengkaiclient.model

data class RestResultResponse<T>(var ret: Boolean = false, var msg: String = "", var data: T? = null)
