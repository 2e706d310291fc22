/*
 * Drives the teacher's course detail screen under Robolectric against the stub server. Most tests
 * sign in, open a course by its title from the home tab, check the rendered fields, then reply to,
 * delete or share the course. Each action is checked both by the toast or dialog it shows and by
 * the rows the server holds afterwards. comments() flattens the server's comment rows into strings
 * so that thread structure can be compared as a list. One test builds CourseCommentRecyclerView by
 * hand and measures and lays it out itself to watch row visibility around a delete.
 */
package com.garmevik.shengkaiclient

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import cn.jzvd.JzvdStd
import com.garmevik.shengkaiclient.teacher.CourseDetailActivity
import com.garmevik.shengkaiclient.view.CourseCommentRecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import stubserver.ApiServer

class CourseDetailTest : AppTest() {

    /** Signs in as 王老师, taps the course titled [title] on the home tab and opens the detail screen it starts. */
    private fun open(title: String): CourseDetailActivity {
        val main = signInTeacher()
        var row: View? = null
        // The lookup result is kept in row from inside the lambda, so the last match survives the
        // wait; the !! below relies on the condition having held.
        waitFor("course $title") { row = main.window.decorView.withText(title); row != null }
        (row!!.parent.parent as View).performClick()
        val detail = opened<CourseDetailActivity>()
        waitFor("detail") { detail.text(R.id.textViewForCourseTitle) == title }
        return detail
    }

    /**
     * Each row becomes "Id:Comment", or "↳ReplyTo:Comment" for a reply, so a reply to m-3 reading
     * X gives "↳m-3:X" and records the parent rather than the reply's own id.
     */
    private fun comments() = serverRows("comments").map {
        it.run { (if (has("ReplyTo")) "↳" + getString("ReplyTo") else getString("Id")) + ":" + getString("Comment") }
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
        // Two top-level rows; the teacher's existing reply sits inside the second row, as the
        // flattened text below shows.
        waitFor("comments") { list.childCount == 2 }
        assertEquals("小红 能再多讲几道例题吗？ 2024-05-04 回复 删除 " +
            "小明 老师讲得很清楚！ 2024-05-02 回复 删除 王老师: 谢谢支持，继续加油！ 删除", list.shown())

        // Child 0 holds the later-dated comment, so the new reply is attached under it.
        list.getChildAt(0).findViewById<View>(R.id.CourseCommentItem_Reply).performClick()
        confirm("下节课多讲例题")
        waitFor("reply shown") { list.getChildAt(0).shown().endsWith("王老师: 下节课多讲例题 删除") }

        // Deleting child 1 removes the older comment together with the reply shown inside it.
        list.getChildAt(1).findViewById<View>(R.id.CourseCommentItem_Delete).performClick()
        confirm()
        waitFor("comment deleted") { list.childCount == 1 }
        assertEquals("删除留言成功！", toastText())
        // comments() reads every comment row on the server, so m-4 appears although it was never
        // one of this screen's two rows.
        assertEquals(listOf("m-3:能再多讲几道例题吗？", "m-4:学会记账了", "↳m-3:下节课多讲例题"), comments())

        // Deleting the only remaining row takes the list down to zero children.
        list.getChildAt(0).findViewById<View>(R.id.CourseCommentItem_Delete).performClick()
        confirm()
        waitFor("last comment gone") { list.childCount == 0 }
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    fun commentRecyclerViewShowsLoadedRowsAgainAfterDelete() {
        // The view is not in any activity layout, so nothing lays it out; laidOut() forces a 1000
        // by 1000 px measure and layout so the RecyclerView creates its rows.
        val rows = CourseCommentRecyclerView(signInTeacher()).apply { setCourseId("k-1") }
        val size = View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY)
        fun laidOut() = rows.apply { measure(size, size); layout(0, 0, 1000, 1000) }.childCount
        assertEquals(0, laidOut())
        waitFor("comment rows") { laidOut() == 2 }
        val reply = rows.getChildAt(1).findViewById<ViewGroup>(R.id.CourseCommentItem_ReplyCommentContainer).getChildAt(0)
        // The reply text is 12sp, so under xxhdpi with scaledDensity 3 it must be 12 × 3 = 36 px.
        assertEquals(12 * rows.resources.displayMetrics.scaledDensity, (reply as TextView).textSize)
        // This view's delete hides the row until the reload binds the list again.
        rows.getChildAt(0).findViewById<View>(R.id.CourseCommentItem_Delete).performClick()
        confirm()
        // Checked straight after confirm, before any wait, so the hidden state is seen before the
        // reload rebinds.
        assertEquals(View.GONE, rows.getChildAt(0).visibility)
        // Both rows must be VISIBLE again after the rebind, so a row hidden for the delete has to
        // be shown again when it is bound.
        waitFor("rows shown again") { laidOut() == 2 && (0..1).all { rows.getChildAt(it).visibility == View.VISIBLE } }
    }

    @Test
    fun refusesToShareUnauditedCourse() {
        val detail = open("乘法口诀")
        // Waiting for the empty-comments message makes sure the screen has finished loading before
        // share is pressed.
        waitFor("no comments") { detail.text(R.id.textViewForCourseEmptyReplyMessage) == "暂无留言" }
        detail.click(R.id.buttonForShareCourse)
        assertEquals("这个视频暂未审核通过，请等待管理员审核后再分享！", dialogText())
    }

    @Test
    fun sharesAuditedCourseThenDeletesIt() {
        val detail = open("认识图形")
        detail.click(R.id.buttonForShareCourse)
        // WeChat is not installed here: the SDK's send call refuses and the app says so.
        assertEquals("分享失败，请确认已安装微信！", toastText())

        detail.click(R.id.buttonForDeleteCourse)
        confirm()
        waitFor("screen closed") { detail.isFinishing }
        assertEquals("删除课程成功！", toastText())
        // The id is matched with its quotes, so ids that merely begin with k-2 do not count.
        assertTrue(!ApiServer.stateJson().contains("\"k-2\""))
    }
}
