/*
 * Covers the teacher login screen and the main screen it opens. A good sign-in needs the agreement
 * box ticked, stores the teacher and the course catalogs locally, finishes the login screen, and
 * prefills the next login with the same number. Bad input is refused with a field error or an
 * alert while the login button stays usable. The agreement link opens a bundled page, and the main
 * screen's four tabs and back-key exit prompt are checked.
 */
package com.garmevik.shengkaiclient

import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.FragmentTabHost
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.garmevik.shengkaiclient.entity.COURSE_CATALOG_REPOSITORY
import com.garmevik.shengkaiclient.entity.USER_INFO_REPOSITORY
import com.garmevik.shengkaiclient.teacher.TeacherMainActivity
import com.garmevik.shengkaiclient.teacher.ui.home.HomeFragment
import com.garmevik.shengkaiclient.teacher.ui.my.MyFragment
import com.garmevik.shengkaiclient.teacher.ui.upload.UploadFragment
import com.garmevik.shengkaiclient.teacher.ui.users.UsersFragment
import com.garmevik.shengkaiclient.util.getTeacherInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class TeacherLoginTest : AppTest() {

    @Test
    fun signInStoresTeacherOpensMainAndPrefillsNextTime() {
        // Both local repositories are emptied first, so the stored teacher and catalogs can only
        // come from this sign-in.
        USER_INFO_REPOSITORY.deleteAll()
        COURSE_CATALOG_REPOSITORY.deleteAll()
        val login = teacherLogin()
        val button = login.findViewById<View>(R.id.actionTeacherLogin)
        assertFalse(button.isEnabled)
        login.click(R.id.checkboxForAgreement)
        assertTrue(button.isEnabled)
        login.signIn("13800000002", "sk123456")
        waitFor("main screen") { login.isFinishing }
        opened<TeacherMainActivity>()
        waitFor("catalogs stored") { COURSE_CATALOG_REPOSITORY.count() > 0 }
        assertEquals("t-wang" to "王老师", getTeacherInfo().let { it.id to it.name })
        assertEquals("13800000002", teacherLogin().text(R.id.editTextForMobile))
    }

    @Test
    fun emptyFieldAndWrongPasswordRefused() {
        val login = teacherLogin()
        login.click(R.id.checkboxForAgreement)
        // The empty-password error is checked without any wait, so the click must set it before
        // returning.
        login.signIn("13800000002", "")
        assertEquals("此项不能为空！", login.findViewById<EditText>(R.id.editTextForPassword).error)
        login.signIn("13800000002", "wrong-pass")
        waitFor("alert") { dialogText() == "登录失败，手机号码或密码错误！" }
        // After each refused attempt the button is enabled again, so the user can retry.
        assertTrue(login.findViewById<View>(R.id.actionTeacherLogin).isEnabled)
        login.signIn("13900000001", "sk123456") // a student: signed in, but no teacher info
        waitFor("teacher info refused") { dialogText() == "仅限老师使用！" }
        assertTrue(login.findViewById<View>(R.id.actionTeacherLogin).isEnabled)
        assertFalse(login.isFinishing)
    }

    @Test
    fun agreementLinkOpensBundledPage() {
        teacherLogin().window.decorView.findViewWithTag<View>("privacy").performClick()
        val page = opened<WebViewActivity>()
        // The WebView is the first child of the content frame. Its last loaded URL shows it got
        // the asset file, and the asset is then read to check that it is the privacy page.
        val web = page.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
        assertEquals("file:///android_asset/privacy.html", shadowOf(web).lastLoadedUrl)
        assertTrue(page.assets.open("privacy.html").reader().readText().contains("<title>隐私政策</title>"))
    }

    @Test
    fun mainTabsAndBackAsksBeforeLeaving() {
        val main = signInTeacher("13800000001")
        // Robolectric's TabHost keeps the tab specs itself: switch and read tabs through it
        val host = main.findViewById<FragmentTabHost>(R.id.container)
        val kinds = listOf(HomeFragment::class, UsersFragment::class, UploadFragment::class, MyFragment::class)
        // Each tab is shown in turn; fragments and tab specs are tagged by index, so tags 0 to 3
        // must match the four fragment classes in this order, and each label is read from its
        // spec's indicator view.
        val names = kinds.indices.map {
            main.showTab(it)
            assertTrue(kinds[it].isInstance(main.supportFragmentManager.findFragmentByTag("$it")))
            val tab = shadowOf(shadowOf(host).getSpecByTag("$it")).indicatorAsView
            tab.findViewById<TextView>(R.id.bottomTabItemText).text.toString()
        }
        assertEquals(listOf("课程", "用户", "上传", "我的"), names)
        main.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        assertEquals("确定要退出吗？", dialogText())
        // Declining the exit dialog keeps the activity open; confirming it on the second back
        // press finishes it.
        dialog().getActionButton(WhichButton.NEGATIVE).performClick()
        assertFalse(main.isFinishing)
        main.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        confirm()
        assertTrue(main.isFinishing)
    }
}
