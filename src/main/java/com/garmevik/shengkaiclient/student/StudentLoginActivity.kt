/*
 * Signs a student in either with mobile and password or with mobile and a texted verification
 * code, where the code path goes through the register call. Which path runs depends on whether
 * passwordLoginType is visible, and onChangeLoginType toggles that. Both paths, on success, save
 * the returned login token, then request the student's info, and only when a student comes back
 * close this screen and open StudentMainActivity. Requesting a code starts a countdown held in
 * countDownTimer that keeps the request button disabled. A new request or onDestroy cancels the
 * running timer.
 */
package com.garmevik.shengkaiclient.student

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View

import androidx.appcompat.app.AppCompatActivity

import com.garmevik.shengkaiclient.ForgetPasswordActivity
import com.garmevik.shengkaiclient.R
import com.garmevik.shengkaiclient.model.LoginResponse
import com.garmevik.shengkaiclient.model.RestResultResponse
import com.garmevik.shengkaiclient.util.alert
import com.garmevik.shengkaiclient.util.apiGetStudentInfo
import com.garmevik.shengkaiclient.util.apiGetVerifyCode
import com.garmevik.shengkaiclient.util.apiLogin
import com.garmevik.shengkaiclient.util.apiRegisterStudent
import com.garmevik.shengkaiclient.util.checkEmpty
import com.garmevik.shengkaiclient.util.checkMobile
import com.garmevik.shengkaiclient.util.hideLoadingDialog
import com.garmevik.shengkaiclient.util.saveLoginToken
import com.garmevik.shengkaiclient.util.showLoadingDialog
import com.garmevik.shengkaiclient.util.toast

import kotlinx.android.synthetic.main.activity_student_login.*

class StudentLoginActivity : AppCompatActivity() {

    // Holds the single running countdown so it can be cancelled before a new one starts and when
    // the activity is destroyed.
    private var countDownTimer: CountDownTimer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_student_login)

    }

    fun finishCurrentActivity(view: View) {
        finish()
    }

    fun onGetVerifyCode(view: View) {
        // Clears any earlier error so a now-valid number does not keep showing the old message.
        editTextForMobile.error = null
        val mobile = checkMobile(editTextForMobile)
        if (mobile.isEmpty()) {
            editTextForMobile.error = "请输入正确的手机号！"
            return
        }
        // Disabled while the request is in flight to block repeat taps. Each failure branch
        // re-enables it, while on success it stays disabled and the countdown takes over.
        actionGetVerifyCode.isEnabled = false
        apiGetVerifyCode(mobile) { response: RestResultResponse<Any>?, error: Exception? ->
            if (error != null || response == null) {
                actionGetVerifyCode.isEnabled = true
                alert(error?.message ?: "申请注册失败，服务器异常！")
                return@apiGetVerifyCode
            }
            // A reply can arrive without error and still be refused. The ret flag decides, and msg
            // carries the server's reason.
            if (response.ret) {
                toast("验证码获取成功，请及时查收！")
                startVerifyCodeCountDown()
            } else {
                actionGetVerifyCode.isEnabled = true
                alert(response.msg)
            }
        }
    }

    fun onStudentLogin(view: View) {
        // The visible input group decides which login mode this tap means.
        if (passwordLoginType.visibility == View.VISIBLE) {
            // Disabled before validation, so each early return below must re-enable it.
            actionStudentLogin.isEnabled = false
            val mobile = checkEmpty(editTextForMobile)
            if (mobile.isEmpty()) {
                actionStudentLogin.isEnabled = true
                return
            }
            val password = checkEmpty(editTextForPassword)
            if (password.isEmpty()) {
                actionStudentLogin.isEnabled = true
                return
            }
            showLoadingDialog(this, "正在登录...")
            apiLogin(mobile, password) { loginResponse: LoginResponse?, error: Exception? ->
                actionStudentLogin.isEnabled = true
                hideLoadingDialog()
                if (error != null || loginResponse == null) {
                    alert(error?.message ?: "登录失败，用户名或密码错误！")
                    return@apiLogin
                }
                // The token is stored even if the following student lookup fails; the user then
                // stays on this screen with an alert.
                saveLoginToken(this, loginResponse)
                // The student is fetched and stored before the main screen opens.
                apiGetStudentInfo { student, e ->
                    if (student == null) {
                        alert(e?.message ?: "登录失败，服务器异常！")
                        return@apiGetStudentInfo
                    }
                    // This screen is finished so that leaving the main screen does not fall back
                    // to the login form.
                    finishCurrentActivity(view)
                    startActivity(Intent(this, StudentMainActivity::class.java))
                }
            }
        } else {
            // Code mode validates before disabling the button, so its early returns need no
            // re-enable.
            editTextForMobile.error = null
            editTextForVerifyCode.error = null
            val mobile = checkMobile(editTextForMobile)
            if (mobile.isEmpty()) {
                return
            }
            val code = checkEmpty(editTextForVerifyCode)
            if (code.isEmpty()) {
                return
            }
            actionStudentLogin.isEnabled = false
            apiRegisterStudent(mobile, code) { response: RestResultResponse<LoginResponse>?, error: Exception? ->
                actionStudentLogin.isEnabled = true
                if (error != null || response == null) {
                    alert(error?.message ?: "申请注册失败，服务器异常！")
                    return@apiRegisterStudent
                }
                if (response.ret) {
                    // On a successful code login the token comes from the response's data field
                    // rather than the response itself.
                    saveLoginToken(this, response.data!!)
                    // The student is fetched and stored before the main screen opens.
                    apiGetStudentInfo { student, e ->
                        if (student == null) {
                            alert(e?.message ?: "申请注册失败，服务器异常！")
                            return@apiGetStudentInfo
                        }
                        finishCurrentActivity(view)
                        startActivity(Intent(this, StudentMainActivity::class.java))
                    }
                } else {
                    alert(response.msg)
                }
            }
        }
    }

    private fun startVerifyCodeCountDown() {

        // An old code is cleared because a freshly requested one replaces it.
        editTextForVerifyCode.setText("")
        actionGetVerifyCode.isEnabled = false

        // Cancelling the previous timer keeps two timers from writing to the same button.
        if (countDownTimer != null) {
            countDownTimer!!.cancel()
            countDownTimer = null
        }

        // Runs for 60000 ms with a tick each second. Integer division shows whole seconds left,
        // e.g. 59400 ms remaining displays 59.
        countDownTimer = object : CountDownTimer(6 * 10 * 1000, 1000) {

            override fun onTick(millisUntilFinished: Long) {
                // Re-disabled on every tick so the button stays locked for the whole countdown.
                actionGetVerifyCode.isEnabled = false
                actionGetVerifyCode.text = "${millisUntilFinished / 1000}秒后重新获取"
            }

            override fun onFinish() {
                actionGetVerifyCode.isEnabled = true
                actionGetVerifyCode.text = "获取验证码"
            }
        }

        countDownTimer!!.start()

    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops pending ticks from updating views after the activity is gone.
        countDownTimer?.cancel()
    }

    fun onChangeLoginType(view: View) {
        // The button label names the mode to switch to, so it doubles as the current-mode state.
        if (actionChangeLoginType.text == "密码登录") {
            passwordLoginType.visibility = View.VISIBLE
            mobileLoginType.visibility = View.GONE
            actionChangeLoginType.text = "手机号登录"
        } else {
            passwordLoginType.visibility = View.GONE
            mobileLoginType.visibility = View.VISIBLE
            actionChangeLoginType.text = "密码登录"
        }
    }

    fun onGoStudentForgotPwd(view: View) {
        startActivity(Intent(this, ForgetPasswordActivity::class.java))
    }

}
