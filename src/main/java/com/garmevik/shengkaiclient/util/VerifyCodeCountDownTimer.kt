/*
 * Locks a verify-code TextView while it shows the remaining seconds, then re-enables it and resets
 * its label.
 */
package com.garmevik.shengkaiclient.util

import android.os.CountDownTimer
import android.widget.TextView

class VerifyCodeCountDownTimer(
    val view: TextView, count: Long = 60
) : CountDownTimer(count * 1000, 1000L) {
    override fun onFinish() {
        view.isEnabled = true
        view.text = "获取验证码"
    }

    override fun onTick(millisUntilFinished: Long) {
        view.isEnabled = false
        view.text = "${millisUntilFinished / 1000}秒后重新获取"
    }

    fun startCountDown() {
        view.isEnabled = false
        start()
    }
}
