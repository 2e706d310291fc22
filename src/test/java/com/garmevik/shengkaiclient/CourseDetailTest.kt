package com.garmevik.shengkaiclient

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import cn.jzvd.JzvdStd
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.input.getInputField
import com.garmevik.shengkaiclient.teacher.CourseDetailActivity
import com.garmevik.shengkaiclient.teacher.TeacherLoginActivity
import com.garmevik.shengkaiclient.teacher.TeacherMainActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubserver.ApiServer

class CourseDetailTest : AppTest() {

    /** Signs in as 王老师, taps the course titled [title] on the home tab and opens the detail screen it starts. */
    private fun open(title: String): CourseDetailActivity {
        val login = start<TeacherLoginActivity>()
        login.click(R.id.checkboxForAgreement)
        login.findViewById<EditText>(R.id.editTextForMobile).setText("13800000002")
        login.findViewById<EditText>(R.id.editTextForPassword).setText("sk123456")
        login.click(R.id.actionTeacherLogin)
        var next: Intent? = null
        waitFor("main tabs") { next = shadowOf(login).nextStartedActivity; next != null }
        val main = Robolectric.buildActivity(TeacherMainActivity::class.java, next).setup().get()
        var row: View? = null
        waitFor("course $title") { row = find(main.window.decorView) { (it as? TextView)?.text == title }; row != null }
        (row!!.parent.parent as View).performClick()
        val detail = Robolectric.buildActivity(CourseDetailActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        waitFor("detail") { detail.text(R.id.textViewForCourseTitle) == title }
        return detail
    }

    private fun find(v: View, p: (View) -> Boolean): View? =
        if (p(v)) v else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it), p) } }

    private fun shown(v: View): String = when {
        v.visibility != View.VISIBLE -> ""
        v is ViewGroup -> (0 until v.childCount).map { shown(v.getChildAt(it)) }.filter { it.isNotEmpty() }.joinToString(" ")
        else -> (v as? TextView)?.text?.toString() ?: ""
    }

    private fun dialog() = ShadowDialog.getLatestDialog() as MaterialDialog

    private fun comments() = JSONObject(ApiServer.stateJson()).getJSONArray("comments").let { a ->
        (0 until a.length()).map { a.getJSONObject(it).run { (if (has("ReplyTo")) "↳" + getString("ReplyTo") else getString("Id")) + ":" + getString("Comment") } }
    }

    @Test
    fun showsCourseAndRepliesToAndDeletesComments() {
        val detail = open("10以内的加法")
        assertEquals("数学/小学数学/一年级", detail.text(R.id.textViewForCatalog))
        assertEquals("知识点：\n凑十法、进位加法", detail.text(R.id.textViewForKnowledgePoints))
        assertEquals("播放42次", detail.text(R.id.buttonForCourseViewTimes))
        assertEquals("王老师", detail.text(R.id.textViewForTeacherName))
        assertEquals("http://api-server.example/vod/videos/seed-k-1.mp4",
            detail.findViewById<JzvdStd>(R.id.videoForTeacherCourse).jzDataSource.currentUrl)
        val list = detail.findViewById<ViewGroup>(R.id.commentRecyclerView)
        waitFor("comments") { list.childCount == 2 }
        assertEquals("小红 能再多讲几道例题吗？ 2024-05-04 回复 删除 " +
            "小明 老师讲得很清楚！ 2024-05-02 回复 删除 王老师: 谢谢支持，继续加油！ 删除", shown(list))

        list.getChildAt(0).findViewById<View>(R.id.CourseCommentItem_Reply).performClick()
        dialog().getInputField().setText("下节课多讲例题")
        dialog().getActionButton(WhichButton.POSITIVE).performClick()
        waitFor("reply shown") { shown(list.getChildAt(0)).endsWith("王老师: 下节课多讲例题 删除") }

        list.getChildAt(1).findViewById<View>(R.id.CourseCommentItem_Delete).performClick()
        dialog().getActionButton(WhichButton.POSITIVE).performClick()
        waitFor("comment deleted") { list.childCount == 1 }
        assertEquals("删除留言成功！", toastText())
        assertEquals(listOf("m-3:能再多讲几道例题吗？", "m-4:学会记账了", "↳m-3:下节课多讲例题"), comments())
    }

    @Test
    fun refusesToShareUnauditedCourse() {
        val detail = open("乘法口诀")
        waitFor("no comments") { detail.text(R.id.textViewForCourseEmptyReplyMessage) == "暂无留言" }
        detail.click(R.id.buttonForShareCourse)
        assertEquals("这个视频暂未审核通过，请等待管理员审核后再分享！",
            dialog().view.findViewById<TextView>(com.afollestad.materialdialogs.R.id.md_text_message).text.toString())
    }

    @Test
    fun sharesAuditedCourseThenDeletesIt() {
        val detail = open("认识图形")
        detail.click(R.id.buttonForShareCourse)
        // WeChat is not installed here: the SDK's send call refuses and the app says so.
        assertEquals("分享失败，请确认已安装微信！", toastText())

        detail.click(R.id.buttonForDeleteCourse)
        dialog().getActionButton(WhichButton.POSITIVE).performClick()
        waitFor("screen closed") { detail.isFinishing }
        assertEquals("删除课程成功！", toastText())
        assertTrue(!ApiServer.stateJson().contains("\"k-2\""))
    }
}
