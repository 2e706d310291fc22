/*
 * Pairs a display title with an integer score for one option.
 */
package com.garmevik.shengkaiclient.model

data class LotteryOption(
    val Title: String,
    val Score: Int
)
