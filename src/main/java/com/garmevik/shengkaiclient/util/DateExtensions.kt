/*
 * Formats Dates with SimpleDateFormat patterns and shifts them by fixed millisecond amounts built
 * from the unit constants.
 */
package com.garmevik.shengkaiclient.util

import java.text.SimpleDateFormat
import java.util.Date

/**
 * All units are in milliseconds; for example, DATETIME_UNIT_D is 86,400,000.
 */
const val DATETIME_UNIT_MS = 0x0000_0001
const val DATETIME_UNIT_S = DATETIME_UNIT_MS * 1000
const val DATETIME_UNIT_M = DATETIME_UNIT_S * 60
const val DATETIME_UNIT_H = DATETIME_UNIT_M * 60
const val DATETIME_UNIT_D = DATETIME_UNIT_H * 24
const val DATETIME_UNIT_W = DATETIME_UNIT_D * 7

/**
 * Uses the default locale and time zone and creates a new formatter on each call.
 */
fun Date.format(formatStr: String): String = SimpleDateFormat(formatStr).format(this)

fun Date.formatDate() = format("yyyy-MM-dd")

fun Date.formatTime() = format("HH:mm:ss")

fun Date.formatTimeFull() = format("HH:mm:ss.SSS")

/**
 * The count is widened to Long before multiplying, so large offsets do not overflow Int. A day is
 * a fixed 24 hours.
 */
fun Date.addDays(days: Int) = Date(time + days.toLong() * DATETIME_UNIT_D)

fun Date.addHours(hours: Int) = Date(time + hours.toLong() * DATETIME_UNIT_H)

fun Date.addMinutes(minutes: Int) = Date(time + minutes.toLong() * DATETIME_UNIT_M)

fun Date.addSeconds(seconds: Int) = Date(time + seconds.toLong() * DATETIME_UNIT_S)

/** 昨天 */
fun Date.yesterday() = addDays(-1)

/** 明天 */
fun Date.tomorrow() = addDays(1)
