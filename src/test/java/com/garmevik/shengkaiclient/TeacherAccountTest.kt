/*
 * Tests teacher registration and password reset, both reached from links on the teacher sign-in
 * screen. fromSignIn taps a link by its text and returns the screen it opens. getCode asks for a
 * code and types the one the stub server recorded. refusesNumber checks the field validation that
 * flags a number and keeps the code button disabled until the number is corrected. Registration
 * stores a teacher that is not yet valid, and the reset is checked by signing in through apiLogin.
 */
package com.garmevik.shengkaiclient

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.garmevik.shengkaiclient.model.LoginResponse
import com.garmevik.shengkaiclient.teacher.TeacherRegisterActivity
import com.garmevik.shengkaiclient.util.apiLogin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import stubserver.ApiServer

class TeacherAccountTest : AppTest() {

    /** Opens the sign-in screen from the role screen, then taps the link with [link] as its text. */
    private inline fun <reified T : Activity> fromSignIn(link: String): T {
        teacherLogin().window.decorView.tap(link)
        return opened()
    }

    /** Types [mobile] on [page]: the field shows [message] and no code can be asked for until the number is corrected to [good]. */
    private fun refusesNumber(page: Activity, mobile: String, message: String, good: String) {
        page.type(R.id.editTextForMobile, mobile)
        // The error appears as the number is typed, before any code is asked for.
        waitFor("flagged") { page.findViewById<EditText>(R.id.editTextForMobile).error?.toString() == message }
        assertFalse(page.findViewById<View>(R.id.actionGetVerifyCode).isEnabled)
        page.type(R.id.editTextForMobile, good)
        // Typing a good number clears the block on the code button.
        waitFor("code button back") { page.findViewById<View>(R.id.actionGetVerifyCode).isEnabled }
    }

    private fun Activity.getCode(mobile: String) {
        click(R.id.actionGetVerifyCode)
        waitFor("code sent") { toastText() == "验证码获取成功，请及时查收！" }
        // The code comes from the stub server for this number, so the test never reads an SMS.
        type(R.id.editTextForVerifyCode, ApiServer.lastCode(mobile))
    }

    @Test
    fun registerWithCodeAwaitsApproval() {
        val reg = fromSignIn<TeacherRegisterActivity>("注册老师账号")
        reg.type(R.id.editTextForMobile, "13800000009")
        reg.getCode("13800000009")
        val button = reg.findViewById<TextView>(R.id.actionGetVerifyCode)
        assertFalse(button.isEnabled)
        // The countdown starts near 60 and a few seconds may pass before the read, so any value
        // from 55 to 60 is accepted.
        assertTrue(button.text.removeSuffix("秒后重新获取").toString().toInt() in 55..60)
        idle(61)
        // After 61 idle seconds the label and the enabled state are both back, compared as one
        // pair.
        assertEquals("获取验证码" to true, button.text.toString() to button.isEnabled)
        reg.type(R.id.editTextForPassword, "abc123")
        reg.click(R.id.checkboxForAgreement)
        reg.click(R.id.actionTeacherLogin)
        waitFor("registered") { dialogText() == "申请信息提交成功，待管理员审核！" }
        val teacher = serverRow("teachers", "13800000009", "Mobile")
        // The stored password matches and IsValid is false, which keeps the new teacher waiting
        // for approval.
        assertEquals("abc123" to false, teacher.getString("Password") to teacher.getBoolean("IsValid"))
        confirm()
        // Confirming the success dialog closes the registration screen.
        assertTrue(reg.isFinishing)
    }

    @Test
    fun registeredNumberFlagged() =
        refusesNumber(fromSignIn<TeacherRegisterActivity>("注册老师账号"), "13800000002", "该手机号码已注册！", "13800000009")

    @Test
    fun resetPasswordThenSignInWithIt() {
        val page = fromSignIn<ForgetPasswordActivity>("忘记密码？")
        page.type(R.id.editTextForMobile, "13800000004")
        page.getCode("13800000004")
        page.type(R.id.editTextForNewPassword, "newpass1")
        page.window.decorView.tap("重置密码")
        // The prompt quotes the new password back before anything is sent.
        assertEquals("确定要重置登录密码为【newpass1】吗？", dialogText())
        confirm()
        waitFor("reset") { dialogText() == "密码重置成功，新密码为：newpass1" }
        var signedIn: LoginResponse? = null
        // The wait passes only once the callback has received a non-null response for the new
        // password.
        apiLogin("13800000004", "newpass1") { r, _ -> signedIn = r }
        waitFor("sign-in with new password") { signedIn != null }
    }

    @Test
    fun unknownNumberFlagged() = refusesNumber(fromSignIn<ForgetPasswordActivity>("忘记密码？"), "13812345678", "该手机号码未注册！", "13800000004")
}
