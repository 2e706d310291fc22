/*
 * Screen for resetting a forgotten login password with an SMS verification code. When the mobile
 * field reaches 11 characters, a registration check runs and enables or disables the get-code
 * button. Tapping that button requests a code and starts a countdown timer that belongs to the
 * activity. Submitting checks the mobile, code and new password, asks for confirmation and shows a
 * loading dialog while the reset API runs; the screen closes after a successful reset. The timer
 * is created in onCreate and cancelled in onDestroy.
 */
package com.garmevik.shengkaiclient

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.garmevik.shengkaiclient.util.VerifyCodeCountDownTimer
import com.garmevik.shengkaiclient.util.alert
import com.garmevik.shengkaiclient.util.apiCheckRegister
import com.garmevik.shengkaiclient.util.apiGetVerifyCode
import com.garmevik.shengkaiclient.util.apiResetPassword
import com.garmevik.shengkaiclient.util.checkEmpty
import com.garmevik.shengkaiclient.util.checkMobile
import com.garmevik.shengkaiclient.util.confirm
import com.garmevik.shengkaiclient.util.hideLoadingDialog
import com.garmevik.shengkaiclient.util.toast
import com.garmevik.shengkaiclient.util.updateLoadingText
import kotlinx.android.synthetic.main.activity_forget_password.*

class ForgetPasswordActivity : AppCompatActivity() {
    // lateinit: assigned in onCreate before any button can be tapped, and read again in onDestroy.
    private lateinit var countDownTimer: VerifyCodeCountDownTimer

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forget_password)
        countDownTimer = VerifyCodeCountDownTimer(findViewById(R.id.actionGetVerifyCode))
        editTextForMobile.addTextChangedListener(object: TextWatcher {
            // Runs on every edit but only queries the server when the text is exactly 11
            // characters; any other length leaves the button as it was.
            override fun afterTextChanged(s: Editable?) {
                // 手机号输入满11位后检查注册状态
                if (s != null && s.toString().isNotEmpty() && s.toString().length == 11) {
                    val mobile = checkMobile(editTextForMobile)
                    if (mobile.isNotEmpty()) {
                        // Here a true ret means the number is not registered, so no code can be
                        // sent to it. A null result (failed request) leaves the button unchanged.
                        apiCheckRegister(mobile) { result, ex ->
                            if (result != null && result.ret) {
                                editTextForMobile.error = "该手机号码未注册！"
                                findViewById<TextView>(R.id.actionGetVerifyCode).apply { this.isEnabled = false }
                            } else if (result != null) {
                                findViewById<TextView>(R.id.actionGetVerifyCode).apply { this.isEnabled = true }
                            }
                        }
                    }
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

        })
    }

    // Takes a View so it fits the signature of a layout onClick handler; it is also called
    // directly after a successful reset.
    fun finishCurrentActivity(view: View) {
        finish()
    }

    // Handler for the get-code button. The button is disabled before the request so repeated taps
    // cannot send several requests, and each failure path enables it again so the user can retry.
    fun onGetVerifyCode(view: View) {
        editTextForMobile.error = null
        val mobile = checkMobile(editTextForMobile)
        if (mobile.isEmpty()) {
            editTextForMobile.error = "请输入正确的手机号！"
            return
        }
        findViewById<TextView>(R.id.actionGetVerifyCode).apply { this.isEnabled = false }
        apiGetVerifyCode(mobile) {result, ex ->
            if (ex != null || result == null) {
                findViewById<TextView>(R.id.actionGetVerifyCode).apply { this.isEnabled = true }
                // The exception's message is shown if there is one; the fixed text is used only
                // when there is none.
                alert(ex?.message?:"申请找回密码失败，服务器异常！")
                return@apiGetVerifyCode
            }
            if (!result.ret) {
                findViewById<TextView>(R.id.actionGetVerifyCode).apply { this.isEnabled = true }
                alert(result.msg)
                return@apiGetVerifyCode
            }
            toast("验证码获取成功，请及时查收！")
            // Clears any earlier code so the field holds only what the new SMS brings.
            editTextForVerifyCode.setText("")
            // This path does not enable the button again; only the failure paths above and the
            // registration check do.
            countDownTimer.startCountDown()
        }
    }

    // Checks the mobile, then the code, then the new password, and returns at the first empty
    // result, so later fields are not checked until earlier ones pass.
    fun onForgetPassword(view: View) {
        editTextForMobile.error = null
        editTextForVerifyCode.error = null
        editTextForNewPassword.error = null
        val mobile = checkMobile(editTextForMobile)
        if (mobile.isEmpty())
            return
        val verifyCode = checkEmpty(editTextForVerifyCode)
        if (verifyCode.isEmpty())
            return
        val newPassword = checkEmpty(editTextForNewPassword)
        if (newPassword.isEmpty())
            return
        // The new password is shown in the confirmation text so the user can check it before
        // anything is sent; the request runs only if the dialog is confirmed.
        confirm(message = "确定要重置登录密码为【$newPassword】吗？") {
            updateLoadingText(this, "正在重置密码")
            // The callback hides the loading dialog first, so it closes on success and on both
            // failure paths.
            apiResetPassword(mobile, verifyCode, newPassword) {result, ex ->
                hideLoadingDialog()
                if (ex != null || result == null) {
                    alert(ex?.message?:"申请找回密码失败，服务器异常！")
                    return@apiResetPassword
                }
                if (!result.ret) {
                    alert(result.msg)
                    return@apiResetPassword
                }
                // The screen closes only inside this alert's callback; failures keep it open for
                // another try.
                alert("密码重置成功，新密码为：$newPassword") {
                    finishCurrentActivity(view)
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels the countdown along with the activity; this depends on onCreate having set the
        // lateinit timer.
        countDownTimer.cancel()
    }
}
