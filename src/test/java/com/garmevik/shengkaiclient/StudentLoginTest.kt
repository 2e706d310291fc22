/*
 * Holds StudentAppTest, the base of the student tests, and the sign-in tests. The base walks from
 * the role screen to sign-in and on to the main screen, switching to password mode before typing.
 * It can also open a course by title from the grid, and storedStudents reads the app's local
 * SQLite user table to show what sign-in saved. The tests cover password and code sign-in, the
 * resend countdown, refusal of a short number, a wrong password and teacher numbers, tab switching
 * while replies are held, and the exit prompt on back.
 */
package com.garmevik.shengkaiclient

import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentTabHost
import androidx.recyclerview.widget.RecyclerView
import com.garmevik.shengkaiclient.entity.DbManager
import com.garmevik.shengkaiclient.student.StudentCourseDetailActivity
import com.garmevik.shengkaiclient.student.StudentCourseFragment
import com.garmevik.shengkaiclient.student.StudentLoginActivity
import com.garmevik.shengkaiclient.student.StudentMainActivity
import com.garmevik.shengkaiclient.student.StudentMyFragment
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubserver.ApiServer

/** Helpers the student tests share: signing in and walking the student's screens. */
abstract class StudentAppTest : AppTest() {

    /** The STUDENT rows of the app's SQLite store: name and mobile. */
    fun storedStudents(): List<String> =
        DbManager.instance!!.readableDatabase!!.rawQuery(
            "SELECT NAME, CELL_PHONE FROM USER_INFO_ENTITY WHERE USER_TYPE = ?", arrayOf("STUDENT")
        ).use { c -> generateSequence { if (c.moveToNext()) "${c.getString(0)} ${c.getString(1)}" else null }.toList() }

    /**
     * Starts from the role screen and taps the student button to reach sign-in.
     */
    fun studentLogin(): StudentLoginActivity {
        start<MainActivity>().click(R.id.actionStudentLogin)
        return opened()
    }

    /** Taps 登录 and returns the main screen the sign-in opens. */
    fun StudentLoginActivity.enter(): StudentMainActivity {
        click(R.id.actionStudentLogin)
        // The sign-in screen finishes itself once the main screen opens, so its finishing marks
        // the sign-in as done.
        waitFor("student main") { isFinishing }
        return opened()
    }

    /** Types [mobile] and the seed password in password mode and signs in. */
    fun StudentLoginActivity.enterWithPassword(mobile: String): StudentMainActivity {
        type(R.id.editTextForMobile, mobile)
        type(R.id.editTextForPassword, "sk123456")
        return enter()
    }

    /** Signs in through the sign-in screen's password mode and returns the opened main screen. */
    fun studentMain(mobile: String = "13900000001") =
        studentLogin().apply { click(R.id.actionChangeLoginType) }.enterWithPassword(mobile)

    /**
     * Tag "0" is the course tab's fragment; requireView throws if its view does not exist yet.
     */
    fun StudentMainActivity.courseView(): View = supportFragmentManager.findFragmentByTag("0")!!.requireView()

    fun RecyclerView.titles(): List<String> {
        // One idle second lets the grid lay out its rows; only rows currently attached as children
        // are read.
        idle(1)
        return (0 until childCount).map { getChildAt(it).findViewById<TextView>(R.id.courseTitle).text.toString() }
    }

    /** Signs in, waits for the course grid and taps the course with this title. */
    fun openCourse(title: String, mobile: String = "13900000001"): StudentCourseDetailActivity {
        val grid = studentMain(mobile).courseView().findViewById<RecyclerView>(R.id.teacherCourseList)
        // Any non-zero item count is enough here, as the helper is used with different students.
        waitFor("course grid") { (grid.adapter?.itemCount ?: 0) > 0 }
        // The title has to be among the laid-out rows, because its index is used as a child index.
        val index = grid.titles().indexOf(title)
        grid.getChildAt(index).performClick()
        val detail = opened<StudentCourseDetailActivity>()
        waitFor("detail") { detail.text(R.id.textViewForCourseTitle) == title }
        return detail
    }
}

class StudentLoginTest : StudentAppTest() {

    /**
     * Only VISIBLE counts as shown; GONE and INVISIBLE both give false.
     */
    private fun StudentLoginActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    /** Opens the sign-in screen, types [mobile] and asks for a code. */
    private fun askCode(mobile: String) = studentLogin().apply { type(R.id.editTextForMobile, mobile); click(R.id.actionGetVerifyCode) }

    @Test
    fun passwordSignInStoresStudent() {
        val login = studentLogin()
        // The screen opens in code mode; the toggle swaps the two panels, and its label then
        // offers the mode that is hidden.
        assertTrue(login.shown(R.id.mobileLoginType))
        assertFalse(login.shown(R.id.passwordLoginType))
        login.click(R.id.actionChangeLoginType)
        assertTrue(login.shown(R.id.passwordLoginType))
        assertFalse(login.shown(R.id.mobileLoginType))
        assertEquals("手机号登录", login.text(R.id.actionChangeLoginType))

        // The forgot-password link opens its own screen while this sign-in instance stays usable
        // for the rest of the test.
        login.findViewById<View>(R.id.passwordLoginType).tap("忘记密码？")
        opened<ForgetPasswordActivity>()

        login.enterWithPassword("13900000001")
        // Exactly one student row is stored locally after the sign-in.
        assertEquals(listOf("小明 13900000001"), storedStudents())
    }

    @Test
    fun codeSignInRegistersNewNumberWithCountdown() {
        val login = askCode("13900000009")
        waitFor("code sent") { toastText() == "验证码获取成功，请及时查收！" }
        val button = login.findViewById<TextView>(R.id.actionGetVerifyCode)
        // While counting down, the button shows the remaining seconds and is disabled.
        assertTrue(button.text.matches(Regex("\\d+秒后重新获取")))
        assertFalse(button.isEnabled)
        // After 61 idle seconds the countdown is over, and the button returns to its first label
        // and is enabled.
        idle(61)
        assertEquals("获取验证码", button.text.toString())
        assertTrue(button.isEnabled)

        // The code is the one the stub server recorded for this number.
        login.type(R.id.editTextForVerifyCode, ApiServer.lastCode("13900000009"))
        login.enter()
        assertTrue(serverRows("students").any { it.getString("Mobile") == "13900000009" })
        // A new number is registered under a generated name ending in its last four digits:
        // 13900000009 gives 0009.
        assertEquals(listOf("盛开用户_0009 13900000009"), storedStudents())
    }

    @Test
    fun badNumberWrongPasswordAndTeacherNumberRefused() {
        // A seven-digit number is flagged on the field, and no code exists on the server for it.
        val login = askCode("1390000")
        assertEquals("请输入正确的手机号！", login.findViewById<EditText>(R.id.editTextForMobile).error)
        assertNull(ApiServer.lastCode("1390000"))

        // A teacher's number can still be sent a code, but the code sign-in below is refused.
        login.type(R.id.editTextForMobile, "13800000002")
        login.click(R.id.actionGetVerifyCode)
        waitFor("code sent") { ApiServer.lastCode("13800000002") != null }
        login.type(R.id.editTextForVerifyCode, ApiServer.lastCode("13800000002"))
        login.click(R.id.actionStudentLogin)
        waitFor("teacher refused") { dialogText() == "该手机号码已注册为老师，请使用老师登录！" }

        // Switches to password mode for the two password cases.
        login.click(R.id.actionChangeLoginType)
        login.type(R.id.editTextForMobile, "13900000001")
        login.type(R.id.editTextForPassword, "wrong-pass")
        login.click(R.id.actionStudentLogin)
        waitFor("wrong password") { dialogText() == "登录失败，手机号码或密码错误！" }
        login.type(R.id.editTextForMobile, "13800000002")
        login.type(R.id.editTextForPassword, "sk123456")
        login.click(R.id.actionStudentLogin)
        // The teacher's correct password is refused because the account is not a student.
        waitFor("teacher password refused") { dialogText() == "仅限学生使用！" }
        // After a refusal the screen stays open and the sign-in button is enabled again.
        assertFalse(login.isFinishing)
        assertTrue(login.findViewById<View>(R.id.actionStudentLogin).isEnabled)
    }

    @Test
    fun mainTabsAndBackAsksBeforeLeaving() {
        val main = studentMain()
        // Robolectric's TabHost keeps the tab specs itself: switch and read tabs through it
        val host = main.findViewById<FragmentTabHost>(R.id.container)
        // Tab tags are "0" and "1", read through the shadow because the host keeps the specs.
        val names = (0..1).map {
            shadowOf(shadowOf(host).getSpecByTag("$it")).indicatorAsView
                .findViewById<TextView>(R.id.bottomTabItemText).text.toString()
        }
        assertEquals(listOf("课程", "我的"), names)
        val fragments = main.supportFragmentManager
        assertTrue(fragments.findFragmentByTag("0") is StudentCourseFragment)
        // The student leaves the courses while their replies are still on the way (the server is held)
        synchronized(ApiServer::class.java) {
            for (tab in listOf(1, 0, 1)) main.showTab(tab)
        }
        // Tab 1 was shown last, so its fragment exists.
        val my = fragments.findFragmentByTag("1") as StudentMyFragment
        val avatar = my.requireView().findViewById<ImageView>(R.id.actionChangeAvatar)
        waitFor("avatar") { avatar.drawable != null }
        main.showTab(0)
        val tabs = fragments.findFragmentByTag("0")!!.requireView().findViewById<TabLayout>(R.id.teacherNameTab)
        // Back on tab 0 the course load must complete again, giving two teacher tabs.
        waitFor("courses again") { tabs.tabCount == 2 }
        // Back only opens a prompt; the screen finishes after it is confirmed.
        main.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        idle()
        assertEquals("确定要退出吗？", dialogText())
        assertFalse(main.isFinishing)
        confirm()
        assertTrue(main.isFinishing)
    }
}
