/*
 * Drives the teacher home screen after sign-in. It checks the teacher card's name and counts, the
 * course cards grouped by catalog, and that the course list is also written to the user_info
 * preferences. The list reloads on pull-to-refresh and on the upload and profile-change
 * broadcasts, and a failed reload keeps the cards already shown. Each screen test calls signIn
 * first, because it sets main and waits until the list has settled; cards() then reads the list's
 * children as their shown text.
 */
package com.garmevik.shengkaiclient

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import com.garmevik.shengkaiclient.entity.CourseCatalogEntity
import com.garmevik.shengkaiclient.teacher.TeacherMainActivity
import com.garmevik.shengkaiclient.util.apiDeleteCourse
import com.garmevik.shengkaiclient.util.getTeacherInfo
import com.garmevik.shengkaiclient.util.updateUserInfo
import com.garmevik.shengkaiclient.view.TeacherCourseCardView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import stubserver.ApiServer

class TeacherHomeTest : AppTest() {

    private lateinit var main: TeacherMainActivity

    /** Signs in as 王老师 and waits out home's two first loads. */
    private fun signIn() {
        main = signInTeacher()
        var renders = 0
        main.findViewById<ViewGroup>(R.id.courseListView).setOnHierarchyChangeListener(object : ViewGroup.OnHierarchyChangeListener {
            // A child added when the count becomes one marks a fresh fill of an emptied list, so
            // renders counts rebuilds of the list, not cards; waiting for two rebuilds keeps later
            // checks from racing a second load that replaces the cards.
            override fun onChildViewAdded(parent: View, child: View) { if ((parent as ViewGroup).childCount == 1) renders++ }
            override fun onChildViewRemoved(parent: View, child: View) {}
        })
        waitFor("course cards") { renders == 2 && cards().size == 3 }
    }

    /**
     * Children whose text is empty are dropped, so they never count as cards. One card can hold
     * several courses of one catalog, as the first expected card shows.
     */
    private fun cards(): List<String> = main.findViewById<ViewGroup>(R.id.courseListView).let { list ->
        (0 until list.childCount).map { list.getChildAt(it).shown() }.filter { it.isNotEmpty() }
    }

    private fun storedCourses() = main.getSharedPreferences("user_info", 0).getString("course_lists", "")!!

    private fun pullDown() = pullToRefresh(main.findViewById(R.id.swipeRefreshLayout))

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
        // The course is deleted straight through the API, so the screen only learns of it on the
        // pull-down refresh, and the stored list must drop it as well.
        apiDeleteCourse("k-3") { _, _ -> deleted = true }
        waitFor("course deleted") { deleted }
        pullDown()
        waitFor("refreshed list") { cards().size == 2 }
        assertFalse(storedCourses().contains("拼音入门"))
    }

    @Test
    fun reloadsOnUploadAndProfileBroadcasts() {
        signIn()
        // The broadcast is sent from the delete callback, so the reload it triggers already sees
        // the course gone, taking the list from three cards to two.
        apiDeleteCourse("k-1") { _, _ -> main.sendBroadcast(Intent("com.garmevik.shengkaiclient.course_uploaded")) }
        waitFor("list after upload broadcast") { cards().size == 2 }

        // The teacher record is renamed through updateUserInfo before the broadcast, so the name
        // the screen reloads comes from that record.
        getTeacherInfo().apply { name = "王芳老师" }.updateUserInfo()
        main.sendBroadcast(Intent("com.garmevik.shengkaiclient.info_changed"))
        waitFor("name after profile broadcast") { main.text(R.id.textViewForTeacherName) == "王芳老师" }
    }

    @Test
    fun reusedCardShowsOnlyItsLatestCatalog() {
        val card = TeacherCourseCardView(RuntimeEnvironment.getApplication())
        // One card gets two catalogs in turn; only the second name may remain, so a reused card
        // must drop what it showed before.
        listOf("一年级", "二年级").forEach {
            card.courseCatalogResponse = CourseCatalogEntity().apply { name = it }
            card.courseList = mutableListOf()
        }
        assertEquals("二年级", card.shown())
    }

    @Test
    fun keepsCoursesWhenReloadFails() {
        signIn()
        // With the API server stopped the refresh request fails; the toast appears and the three
        // cards from sign-in stay.
        ApiServer.stop()
        pullDown()
        waitFor("failure toast") { toastText() == "获取课程列表失败，请下拉刷新再试一次！" }
        assertEquals(3, cards().size)
    }
}
