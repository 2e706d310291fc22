/*
 * Holds an access token and lifetime, plus an expiry timestamp that isValid checks.
 */
package com.garmevik.shengkaiclient.model

import java.util.Date

data class LoginResponse(
    val access_token: String,
    val expires_in: Int
) {
    /**
     * This is epoch milliseconds set after construction, and while it stays zero isValid returns
     * false.
     */
    var expiredAt: Long = 0
    override fun toString(): String {
        return "LoginResponse(access_token='$access_token', expires_in=$expires_in, expiredAt=$expiredAt)"
    }
}

/**
 * Valid only while the current time is strictly before expiredAt.
 */
fun LoginResponse.isValid(): Boolean = Date().time < this.expiredAt
