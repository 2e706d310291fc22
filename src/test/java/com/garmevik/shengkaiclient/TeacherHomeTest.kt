package com.garmevik.shengkaiclient

import android.content.Intent
import android.graphics.Canvas
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.garmevik.shengkaiclient.teacher.TeacherLoginActivity
import com.garmevik.shengkaiclient.teacher.TeacherMainActivity
import com.garmevik.shengkaiclient.util.apiDeleteCourse
import com.garmevik.shengkaiclient.util.getTeacherInfo
import com.garmevik.shengkaiclient.util.updateUserInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubserver.ApiServer

class TeacherHomeTest : AppTest() {

    private lateinit var main: TeacherMainActivity

    /** Signs in as 王老师 on the sign-in screen, opens the main tabs it starts and waits out home's two first loads. */
    private fun signIn() {
        val login = start<TeacherLoginActivity>()
        login.click(R.id.checkboxForAgreement)
        login.findViewById<EditText>(R.id.editTextForMobile).setText("13800000002")
        login.findViewById<EditText>(R.id.editTextForPassword).setText("sk123456")
        login.click(R.id.actionTeacherLogin)
        var next: Intent? = null
        waitFor("main tabs") { next = shadowOf(login).nextStartedActivity; next != null }
        main = Robolectric.buildActivity(TeacherMainActivity::class.java, next).setup().get()
        var renders = 0
        main.findViewById<ViewGroup>(R.id.courseListView).setOnHierarchyChangeListener(object : ViewGroup.OnHierarchyChangeListener {
            override fun onChildViewAdded(parent: View, child: View) { if ((parent as ViewGroup).childCount == 1) renders++ }
            override fun onChildViewRemoved(parent: View, child: View) {}
        })
        waitFor("course cards") { renders == 2 && cards().size == 3 }
    }

    /** The visible texts of a view, in screen order. */
    private fun shown(v: View): String = when {
        v.visibility != View.VISIBLE -> ""
        v is ViewGroup -> (0 until v.childCount).map { shown(v.getChildAt(it)) }.filter { it.isNotEmpty() }.joinToString(" ")
        else -> (v as? TextView)?.text?.toString() ?: ""
    }

    private fun cards(): List<String> = main.findViewById<ViewGroup>(R.id.courseListView).let { list ->
        (0 until list.childCount).map { shown(list.getChildAt(it)) }.filter { it.isNotEmpty() }
    }

    private fun storedCourses() = main.getSharedPreferences("user_info", 0).getString("course_lists", "")!!

    private fun pullDown() {
        val layout = main.findViewById<ViewGroup>(R.id.swipeRefreshLayout)
        val t = SystemClock.uptimeMillis()
        listOf(MotionEvent.ACTION_DOWN to 20f, MotionEvent.ACTION_MOVE to 40f, MotionEvent.ACTION_MOVE to 400f, MotionEvent.ACTION_UP to 400f)
            .forEach { (action, y) -> layout.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 100f, y, 0)) }
        // Robolectric draws no frames: draw the spinner's frames; its animation's end calls the refresh listener.
        val spinner = (0 until layout.childCount).map { layout.getChildAt(it) }.first { it.animation != null }
        val drawChild = ViewGroup::class.java.getDeclaredMethod("drawChild", Canvas::class.java, View::class.java, Long::class.java)
        drawChild.isAccessible = true
        listOf(t, t + 1000, t + 1016).forEach { drawChild.invoke(layout, Canvas(), spinner, it) }
    }

    @Test
    fun showsTeacherCardAndCoursesByCatalogAndPullsToRefresh() {
        signIn()
        assertEquals("王老师", main.text(R.id.textViewForTeacherName))
        assertEquals("课程：4篇 观看次数：68 APP：2人 微信：1人",
            listOf(R.id.textViewForCourseCount, R.id.textViewForViewTimes, R.id.textViewForAppUsers, R.id.textViewForWechatUsers)
                .joinToString(" ") { main.text(it) })
        assertEquals(listOf(
            "二年级 乘法口诀 九九乘法表 2024-05-20 10:00 未审核 认识图形 长方形、正方形、三角形 2024-04-08 10:00",
            "一年级 拼音入门 声母、韵母、整体认读音节 2024-04-15 10:00",
            "一年级 10以内的加法 凑十法、进位加法 2024-04-01 10:00"), cards())
        assertTrue(storedCourses().contains("拼音入门"))

        var deleted = false
        apiDeleteCourse("k-3") { _, _ -> deleted = true }
        waitFor("course deleted") { deleted }
        pullDown()
        waitFor("refreshed list") { cards().size == 2 }
        assertFalse(storedCourses().contains("拼音入门"))
    }

    @Test
    fun reloadsOnUploadAndProfileBroadcasts() {
        signIn()
        apiDeleteCourse("k-1") { _, _ -> main.sendBroadcast(Intent("com.garmevik.shengkaiclient.course_uploaded")) }
        waitFor("list after upload broadcast") { cards().size == 2 }

        getTeacherInfo().apply { name = "王芳老师" }.updateUserInfo()
        main.sendBroadcast(Intent("com.garmevik.shengkaiclient.info_changed"))
        waitFor("name after profile broadcast") { main.text(R.id.textViewForTeacherName) == "王芳老师" }
    }

    @Test
    fun keepsCoursesWhenReloadFails() {
        signIn()
        ApiServer.stop()
        pullDown()
        waitFor("failure toast") { toastText() == "获取课程列表失败，请下拉刷新再试一次！" }
        assertEquals(3, cards().size)
    }
}
