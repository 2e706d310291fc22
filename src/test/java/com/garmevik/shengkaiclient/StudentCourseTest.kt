/*
 * Exercises the student course tab and course detail against the stub server. The first test reads
 * the teacher tabs, the course grid and the banner pager, checks that the banners advance on their
 * own, filters by tab, and pulls to refresh. It also points the proxy port at nothing so that
 * loads fail, then restores it. The other tests check that opening a detail counts a view and
 * records a share, and that a refused id or a missing id closes the screen with a toast.
 */
package com.garmevik.shengkaiclient

import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager2.widget.ViewPager2
import cn.jzvd.JzvdStd
import com.garmevik.shengkaiclient.common.LuckPanActivity
import com.garmevik.shengkaiclient.student.StudentCourseDetailActivity
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

class StudentCourseTest : StudentAppTest() {

    /**
     * Reads the server row for the course with this id.
     */
    private fun course(id: String) = serverRow("courses", id)

    @Test
    fun bannersAdvanceTabsPerTeacherGridAndPullToRefresh() {
        val main = studentMain()
        val view = main.courseView()
        val tabs = view.findViewById<TabLayout>(R.id.teacherNameTab)
        val grid = view.findViewById<RecyclerView>(R.id.teacherCourseList)
        val banners = view.findViewById<ViewPager2>(R.id.bannerSliderViewPager)
        waitFor("courses and banners") { tabs.tabCount == 2 && grid.adapter != null && banners.adapter != null }
        assertEquals(listOf("王老师", "李校长"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        assertEquals(listOf("拼音入门", "认识图形", "10以内的加法"), grid.titles())
        assertEquals(3, banners.adapter!!.itemCount)
        val page = banners.currentItem
        // After five idle seconds the pager must be one page on, wrapping at the end: from page 2
        // of 3 it goes to (2 + 1) % 3 = 0.
        idle(5)
        assertEquals((page + 1) % 3, banners.currentItem)

        tabs.getTabAt(1)!!.select()
        // Selecting the second tab narrows the grid to that teacher's single course.
        assertEquals(listOf("家庭理财入门"), grid.titles())
        val swipe = view.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        pullToRefresh(swipe)
        assertTrue(swipe.isRefreshing)
        // A refresh goes back to the first tab and reloads its three courses.
        waitFor("reloaded") { tabs.selectedTabPosition == 0 && grid.adapter!!.itemCount == 3 }

        // The port is saved so that the restore below brings the loads back.
        val port = System.getProperty("http.proxyPort")
        System.setProperty("http.proxyPort", "1") // nothing listens there: the loads fail
        pullToRefresh(swipe)
        // A failed load hides the banner pager rather than leaving it empty.
        waitFor("banners hidden") { banners.visibility == View.GONE }
        System.setProperty("http.proxyPort", port)
        pullToRefresh(swipe)
        waitFor("banners back") { banners.visibility == View.VISIBLE }
        val shown = banners.currentItem
        idle(5)
        assertEquals((shown + 1) % 3, banners.currentItem)

        pullToRefresh(swipe)
        main.showTab(1) // leaves the tab before the queued reload runs
        idle(1)
    }

    @Test
    fun detailCountsViewSharesAndOpensLottery() {
        val detail = openCourse("10以内的加法")
        assertEquals("知识点：\n凑十法、进位加法", detail.text(R.id.textViewForKnowledgePoints))
        assertEquals("讲课老师：王老师", detail.text(R.id.textViewForTeacherName))
        // Opening the detail counts one view, taking it from the 42 the teacher screen shows to
        // 43, both on screen and on the server.
        assertEquals("播放43次", detail.text(R.id.buttonForCourseViewTimes))
        assertEquals(43, course("k-1").getInt("ViewTimes"))
        val video = detail.findViewById<JzvdStd>(R.id.videoForTeacherCourse)
        assertEquals("http://api-server.example/vod/videos/seed-k-1.mp4", video.jzDataSource.currentUrl)

        detail.click(R.id.buttonForShareCourse)
        // The button label changes while the share is running and returns afterwards.
        assertEquals("正在分享...", detail.text(R.id.buttonForShareCourse))
        waitFor("shared") { detail.text(R.id.buttonForShareCourse) == "分享课程" }
        assertEquals("分享失败，请确认已安装微信！", toastText())
        // The server records the share even though sending it then fails.
        val share = serverRows("shares")[0]
        assertEquals("k-1 s-1", share.getString("CourseID") + " " + share.getString("UserId"))

        detail.click(R.id.courseLottery)
        assertEquals("k-1", opened<LuckPanActivity>().intent.getStringExtra("courseId"))
    }

    @Test
    fun unauditedOrMissingCourseClosesWithMessage() {
        studentMain()
        val intent = Intent(RuntimeEnvironment.getApplication(), StudentCourseDetailActivity::class.java).putExtra("ID", "k-4")
        val hidden = Robolectric.buildActivity(StudentCourseDetailActivity::class.java, intent).setup().get()
        waitFor("refused") { hidden.isFinishing }
        assertEquals("课程不存在！", toastText())
        // The view count stays 0, so the refusal comes before any view is counted.
        assertEquals(0, course("k-4").getInt("ViewTimes"))
        val noId = start<StudentCourseDetailActivity>()
        // Without an ID the screen is finishing as soon as setup returns, with no wait needed.
        assertTrue(noId.isFinishing)
        assertEquals("参数【ID】传递错误！", toastText())
    }
}
