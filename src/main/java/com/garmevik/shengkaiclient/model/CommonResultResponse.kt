/*
 * Wraps one boolean result flag in a value-compared data class.
 */
package com.garmevik.shengkaiclient.model

data class CommonResultResponse(val ret: Boolean)
