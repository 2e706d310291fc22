package com.garmevik.shengkaiclient.util

import android.util.Base64

/**
 * Long texts are cut to maxLength characters and end with "...".
 */
fun String.cutString(maxLength: Int = 20) = if (length > maxLength) take(maxLength) + "..." else this

/**
 * A server time such as "2020-05-01T12:30:45.123" or "2020-05-01 12:30:45" shown as "2020-05-01 12:30".
 */
fun String.formatTime() = replace('T', ' ').take(16)

fun Any?.toJson(): String = Gson.toJson(this)

fun String.fromBase64() = String(Base64.decode(this, Base64.DEFAULT), Charsets.UTF_8)
