package com.garmevik.shengkaiclient

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.garmevik.shengkaiclient.model.LoginResponse
import com.garmevik.shengkaiclient.teacher.TeacherRegisterActivity
import com.garmevik.shengkaiclient.util.apiLogin
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubserver.ApiServer
import java.time.Duration

class TeacherAccountTest : AppTest() {

    /** Opens the sign-in screen from the role screen, then taps the link with [link] as its text. */
    private inline fun <reified T : Activity> fromSignIn(link: String): T {
        start<MainActivity>().click(R.id.actionTeacherLogin)
        next<Activity>().tap(link)
        return next()
    }

    private fun Activity.tap(text: String) = ArrayList<View>().also {
        window.decorView.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT)
    }.single().performClick()

    private inline fun <reified T : Activity> next(): T {
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        return Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<T>, intent).setup().get()
    }

    private fun Activity.type(id: Int, s: String) = findViewById<EditText>(id).setText(s)
    private fun Activity.error(id: Int) = findViewById<EditText>(id).error?.toString()
    private fun dialog() = ShadowDialog.getLatestDialog() as MaterialDialog?
    private fun dialogText() = dialog()?.view?.findViewById<TextView>(com.afollestad.materialdialogs.R.id.md_text_message)?.text.toString()

    private fun Activity.getCode(mobile: String) {
        click(R.id.actionGetVerifyCode)
        waitFor("code sent") { toastText() == "验证码获取成功，请及时查收！" }
        type(R.id.editTextForVerifyCode, ApiServer.lastCode(mobile))
    }

    @Test
    fun registerWithCodeAwaitsApproval() {
        val reg = fromSignIn<TeacherRegisterActivity>("注册老师账号")
        reg.type(R.id.editTextForMobile, "13800000009")
        reg.getCode("13800000009")
        val button = reg.findViewById<TextView>(R.id.actionGetVerifyCode)
        assertFalse(button.isEnabled)
        assertTrue(button.text.removeSuffix("秒后重新获取").toString().toInt() in 55..60)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        assertEquals("获取验证码" to true, button.text.toString() to button.isEnabled)
        reg.type(R.id.editTextForPassword, "abc123")
        reg.click(R.id.checkboxForAgreement)
        reg.click(R.id.actionTeacherLogin)
        waitFor("registered") { dialogText() == "申请信息提交成功，待管理员审核！" }
        val teacher = JsonParser.parseString(ApiServer.stateJson()).asJsonObject["teachers"].asJsonArray
            .map { it.asJsonObject }.single { it["Mobile"].asString == "13800000009" }
        assertEquals("abc123" to false, teacher["Password"].asString to teacher["IsValid"].asBoolean)
        dialog()!!.getActionButton(WhichButton.POSITIVE).performClick()
        assertTrue(reg.isFinishing)
    }

    @Test
    fun registeredNumberFlagged() {
        val reg = fromSignIn<TeacherRegisterActivity>("注册老师账号")
        reg.type(R.id.editTextForMobile, "13800000002")
        waitFor("flagged") { reg.error(R.id.editTextForMobile) == "该手机号码已注册！" }
        assertFalse(reg.findViewById<View>(R.id.actionGetVerifyCode).isEnabled)
    }

    @Test
    fun resetPasswordThenSignInWithIt() {
        val page = fromSignIn<ForgetPasswordActivity>("忘记密码？")
        page.type(R.id.editTextForMobile, "13800000004")
        page.getCode("13800000004")
        page.type(R.id.editTextForNewPassword, "newpass1")
        page.tap("重置密码")
        assertEquals("确定要重置登录密码为【newpass1】吗？", dialogText())
        dialog()!!.getActionButton(WhichButton.POSITIVE).performClick()
        waitFor("reset") { dialogText() == "密码重置成功，新密码为：newpass1" }
        var signedIn: LoginResponse? = null
        apiLogin("13800000004", "newpass1") { r, _ -> signedIn = r }
        waitFor("sign-in with new password") { signedIn != null }
    }

    @Test
    fun unknownNumberFlagged() {
        val page = fromSignIn<ForgetPasswordActivity>("忘记密码？")
        page.type(R.id.editTextForMobile, "13812345678")
        waitFor("flagged") { page.error(R.id.editTextForMobile) == "该手机号码未注册！" }
        assertFalse(page.findViewById<View>(R.id.actionGetVerifyCode).isEnabled)
    }
}
