/*
 * Runs the teacher sign-in screen. The login button checks both text fields, shows a loading
 * dialog and posts the credentials to a Handler. The Handler's callback logs in, stores the token,
 * then requests teacher info before opening the main screen. The isLoginStart flag, shared by the
 * Handler and failedAction, blocks a second login while one is pending; only failures reset it,
 * because success finishes the activity. An update check is posted 500 ms after creation and can
 * offer a download link in a confirm dialog, and the agreement checkbox turns the login button on
 * or off.
 */
package com.garmevik.shengkaiclient.teacher

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View

import androidx.appcompat.app.AppCompatActivity

import com.garmevik.shengkaiclient.ForgetPasswordActivity
import com.garmevik.shengkaiclient.R
import com.garmevik.shengkaiclient.WebViewActivity
import com.garmevik.shengkaiclient.util.alert
import com.garmevik.shengkaiclient.util.apiCheckUpdate
import com.garmevik.shengkaiclient.util.apiGetCourseCatalogs
import com.garmevik.shengkaiclient.util.apiGetTeacherInfo
import com.garmevik.shengkaiclient.util.apiLogin
import com.garmevik.shengkaiclient.util.checkEmpty
import com.garmevik.shengkaiclient.util.confirm
import com.garmevik.shengkaiclient.util.getTeacherInfo
import com.garmevik.shengkaiclient.util.hideLoadingDialog
import com.garmevik.shengkaiclient.util.openUrl
import com.garmevik.shengkaiclient.util.saveLoginToken
import com.garmevik.shengkaiclient.util.showLoadingDialog

import kotlinx.android.synthetic.main.activity_teacher_login.*

private const val MSG_START_LOGIN = 0x1000
private const val MSG_LOGIN_SUCCESS = 0x1001
private const val MSG_LOGIN_FAILED = 0x1002
private const val MSG_BACK_TO_MAIN = 0x1003
private const val MSG_START_CHECK_UPDATE = 0x2000

class TeacherLoginActivity : AppCompatActivity() {

    /**
     * The callback returns true for each message it handles; any other code reaches the final
     * false.
     */
    private var mHandler: Handler = Handler(Handler.Callback {
        when (it.what) {
            MSG_START_LOGIN -> {
                // A start message that arrives while a request is pending is dropped, so double
                // taps never send two login calls.
                if (isLoginStart)
                    return@Callback false
                isLoginStart = true

                // obj is the two-element array the click listener builds, in the order mobile then
                // password.
                val u = it.obj as Array<String>
                apiLogin(u[0], u[1]) { loginResult, e ->
                    if (loginResult == null || e != null) {
                        // A null result or any error counts as failure; if the error has no
                        // message, failedAction shows its default wrong-credentials text.
                        failedAction(e?.message)
                    } else {
                        saveLoginToken(this@TeacherLoginActivity, loginResult)
                        //提前拉一次目录列表
                        apiGetCourseCatalogs(null, true) { _, _ -> }
                        // Navigation waits only for the teacher info; without it the sign-in fails.
                        // The catalog request above is not awaited, and its result is ignored.
                        apiGetTeacherInfo { entity, e ->
                            entity?.let {
                                // A non-null entity opens the main screen, and the return skips
                                // the failure path below.
                                successAction()
                                return@apiGetTeacherInfo
                            }
                            failedAction(e?.message)
                        }
                    }
                }

                return@Callback true
            }

            MSG_LOGIN_FAILED -> {
                // obj is read as an optional error message and passed on unchanged.
                failedAction(it.obj as String?)
                return@Callback true
            }

            MSG_BACK_TO_MAIN -> {
                finish()
            }
            MSG_START_CHECK_UPDATE -> {
                apiCheckUpdate { response, e ->
                    if (e == null && response != null) {
                        // The update reply can arrive after the screen has begun closing, so no
                        // dialog is shown on a finishing or destroyed activity.
                        if (isDestroyed || isFinishing)
                            return@apiCheckUpdate
                        // A null or empty data field means there is no update to offer.
                        val url = response.data ?: return@apiCheckUpdate
                        if (url.isNotEmpty()) {
                            confirm(
                                "检测到新版本，是否下载？",
                                "建议更新新版本"
                            ) {
                                openUrl(this, url)
                            }
                        }
                    }
                }
                return@Callback true
            }
        }
        return@Callback false
    })

    private var isLoginStart = false

    /**
     * Puts the screen back in a retryable state: it clears the pending flag, re-enables the button
     * and hides the dialog shown by the click listener.
     */
    private fun failedAction(errorMessage: String?) {
        isLoginStart = false
        actionTeacherLogin.isEnabled = true
        hideLoadingDialog()
        alert(errorMessage ?: "登录失败，手机号码或密码错误！")
    }

    /**
     * The flags start the main screen in a cleared task, and finish() closes this one too, so Back
     * cannot return to sign-in.
     */
    private fun successAction() {
        val it = Intent(this@TeacherLoginActivity, TeacherMainActivity::class.java)
        it.addFlags(
            Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        hideLoadingDialog()
        startActivity(it)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_teacher_login)

        val teacherInfo = getTeacherInfo()
        // The mobile field is filled with the stored itCode only when the stored info has a
        // non-empty name.
        if (teacherInfo.name.isNullOrEmpty().not()) {
            editTextForMobile.setText(teacherInfo.itCode)
        }

        actionBackToMain.setOnClickListener {
            mHandler.sendEmptyMessage(MSG_BACK_TO_MAIN)
        }

        actionTeacherLogin.setOnClickListener {
            // The button is disabled at once and re-enabled on each early return; after a valid
            // submit it stays off until failedAction runs.
            actionTeacherLogin.isEnabled = false
            val u = checkEmpty(editTextForMobile)
            if (u.isEmpty()) {
                actionTeacherLogin.isEnabled = true
                return@setOnClickListener
            }
            val p = checkEmpty(editTextForPassword)
            if (p.isEmpty()) {
                actionTeacherLogin.isEnabled = true
                return@setOnClickListener
            }
            showLoadingDialog(this, "正在登录...")
            mHandler.obtainMessage(MSG_START_LOGIN, arrayOf(u, p)).sendToTarget()
        }

        //检查更新
        mHandler.sendEmptyMessageDelayed(MSG_START_CHECK_UPDATE, 500)

        //初始化隐私协议
        checkboxForAgreement.setOnCheckedChangeListener { _, isChecked ->
            actionTeacherLogin.isEnabled = isChecked
        }
    }

    /**
     * 查看隐私协议与用户协议
     */
    fun openWebView(view: View) {
        // The clicked view's tag names the document, passed to WebViewActivity under the "file"
        // key.
        val t = view.tag.toString()
        val bundle = Bundle()
        bundle.putString("file", t)
        val it = Intent(this, WebViewActivity::class.java)
        it.putExtras(bundle)
        startActivity(it)
    }

    fun onGoTeacherRegister(view: View) {
        startActivity(Intent(this, TeacherRegisterActivity::class.java))
    }

    fun onGoTeacherForgotPwd(view: View) {
        startActivity(Intent(this, ForgetPasswordActivity::class.java))
    }
}
