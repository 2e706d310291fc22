/*
 * Drives a teacher sign-up screen. Typing an 11-digit mobile number triggers a registration check
 * that enables or disables the verify-code action, and the agreement checkbox enables or disables
 * the submit button. The submit handler validates mobile, code and password before calling the
 * registration API. The verify-code handler disables its action before its request and re-enables
 * it only on failure; on success the shared countDownTimer, created in onCreate, starts its
 * countdown. onDestroy cancels that timer, so it and onGetVerifyCode rely on onCreate having run.
 */
package com.garmevik.shengkaiclient.teacher

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.garmevik.shengkaiclient.R
import com.garmevik.shengkaiclient.WebViewActivity
import com.garmevik.shengkaiclient.util.VerifyCodeCountDownTimer
import com.garmevik.shengkaiclient.util.alert
import com.garmevik.shengkaiclient.util.apiCheckRegister
import com.garmevik.shengkaiclient.util.apiGetVerifyCode
import com.garmevik.shengkaiclient.util.apiRegisterTeacher
import com.garmevik.shengkaiclient.util.checkEmpty
import com.garmevik.shengkaiclient.util.checkMobile
import com.garmevik.shengkaiclient.util.hideLoadingDialog
import com.garmevik.shengkaiclient.util.toast
import com.garmevik.shengkaiclient.util.updateLoadingText

class TeacherRegisterActivity : AppCompatActivity() {

    /**
     * Set in onCreate around the verify-code view; lateinit, so reading it before onCreate would
     * throw.
     */
    private lateinit var countDownTimer: VerifyCodeCountDownTimer

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_teacher_register)

        val tvGetVerifyCode = findViewById<TextView>(R.id.actionGetVerifyCode)
        countDownTimer = VerifyCodeCountDownTimer(tvGetVerifyCode)

        findViewById<EditText>(R.id.editTextForMobile).addTextChangedListener(
            object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    s?.apply {
                        // Only a length of exactly 11 triggers the check: 10 digits do nothing,
                        // and deleting back below 11 leaves the action enabled or disabled as it
                        // was last set.
                        if (s.toString().isNotEmpty() && s.length == 11) {
                            // 输入的手机号为11位，则验证手机号
                            val mobile = findViewById<EditText>(R.id.editTextForMobile).checkMobile()
                            // An empty result from checkMobile means the number failed validation,
                            // so no network check is made.
                            if (mobile.isNotEmpty()) {
                                // 手机号码验证成功，检测是否已经注册
                                apiCheckRegister(mobile) { res, _ ->
                                    if (res != null && !res.ret) {
                                        // A false ret from the check is treated as an
                                        // already-registered number, which shows the field error
                                        // and disables the verify-code action; a null result
                                        // changes nothing.
                                        findViewById<EditText>(R.id.editTextForMobile).apply {
                                            error = "该手机号码已注册！"
                                        }
                                        findViewById<TextView>(R.id.actionGetVerifyCode).isEnabled = false
                                    } else if (res != null) {
                                        findViewById<TextView>(R.id.actionGetVerifyCode).isEnabled = true
                                    }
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

        // Ticking the agreement enables the submit button, and unticking disables it again.
        findViewById<CheckBox>(R.id.checkboxForAgreement).setOnCheckedChangeListener { buttonView, isChecked ->
            findViewById<Button>(R.id.actionTeacherLogin).isEnabled = isChecked
        }
    }

    /**
     * Takes a View so layout click handlers can bind to it; onGoTeacherLogin and the success alert
     * also close the screen through it.
     */
    fun finishCurrentActivity(view: View) {
        finish()
    }

    /**
     * Checks run in order (agreement, mobile, code, password) and the first failure returns before
     * any request is sent.
     */
    fun onTeacherRegister(view: View) {

        // 是否同意了协议
        if (!findViewById<CheckBox>(R.id.checkboxForAgreement).isChecked) {
            toast("请仔细阅读使用协议和隐私政策！")
            return
        }

        // 重置错误信息提示
        findViewById<EditText>(R.id.editTextForMobile).error = null
        findViewById<EditText>(R.id.editTextForVerifyCode).error = null
        findViewById<EditText>(R.id.editTextForPassword).error = null

        // 判断手机号是否合法
        val mobile = findViewById<EditText>(R.id.editTextForMobile).checkMobile()
        if (mobile.isEmpty()) {
            return
        }

        // 验证码是否输入
        val verifyCode = findViewById<EditText>(R.id.editTextForVerifyCode).checkEmpty()
        if (verifyCode.isEmpty()) {
            return
        }

        // 密码是否输入
        val password = findViewById<EditText>(R.id.editTextForPassword).checkEmpty()
        // A 5-character password such as "12345" fails here, as does an empty one.
        if (password.isEmpty() || password.length < 6) {
            findViewById<EditText>(R.id.editTextForPassword).error = "请输入密码，密码不能少于6位！"
            return
        }

        // The loading text stays up until the callback, which hides it before handling any
        // outcome.
        updateLoadingText("正在注册")

        // 申请注册
        apiRegisterTeacher(mobile, password, verifyCode) { res, exp ->
            hideLoadingDialog()
            // Success needs no exception, a non-null result and ret true; a false ret shows the
            // server's message and keeps the screen open.
            if (exp == null && res != null) {
                if (!res.ret) {
                    alert(msg = res.msg)
                    return@apiRegisterTeacher
                }
                // The screen closes only after this alert's callback runs.
                alert(msg = "申请信息提交成功，待管理员审核！") {
                    finishCurrentActivity(view)
                }
            } else {
                alert(msg = exp?.message ?: "申请注册失败，服务器异常！")
            }
        }
    }

    fun onGetVerifyCode(view: View) {
        findViewById<EditText>(R.id.editTextForMobile).error = null
        val mobile = findViewById<EditText>(R.id.editTextForMobile).checkMobile()
        if (mobile.isEmpty()) {
            findViewById<EditText>(R.id.editTextForMobile).error = "请输入正确的手机号！"
            return
        }

        // Disabled before the request; each failure path below re-enables it, while success leaves
        // it disabled and starts countDownTimer.
        findViewById<TextView>(R.id.actionGetVerifyCode).isEnabled = false

        // 发送获取验证码的请求
        apiGetVerifyCode(mobile) { res, exp ->
            if (exp == null && res != null) {
                if (!res.ret) {
                    findViewById<TextView>(R.id.actionGetVerifyCode).isEnabled = true
                    alert(msg = res.msg)
                } else {
                    toast("验证码获取成功，请及时查收！")
                    // Clears any previously typed code, so the new one is entered fresh.
                    findViewById<EditText>(R.id.editTextForVerifyCode).setText("")
                    countDownTimer.startCountDown()
                }
            } else {
                findViewById<TextView>(R.id.actionGetVerifyCode).isEnabled = true
                alert(msg = exp?.message ?: "申请注册失败，服务器异常！")
            }
        }
    }

    fun onGoTeacherLogin(view: View) {
        finishCurrentActivity(view)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the countdown started by onGetVerifyCode when the screen is destroyed.
        countDownTimer.cancel()
    }

    /**
     * The tapped view's tag becomes the "file" extra for WebViewActivity, so each link view's tag
     * picks the page it opens.
     */
    fun openWebView(view: View) {
        val argFile = view.tag.toString()
        val b = Bundle()
        b.putString("file", argFile)
        val intent = Intent(this, WebViewActivity::class.java)
        intent.putExtras(b)
        startActivity(intent)
    }

}
