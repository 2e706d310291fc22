@file:JvmName("LoginResponseKt")

package com.garmevik.shengkaiclient.model

import java.util.Date

/**
 * expiredAt must be in epoch milliseconds, and while left at 0 this returns false.
 */
fun LoginResponse.isValid(): Boolean = Date().time < this.expiredAt
