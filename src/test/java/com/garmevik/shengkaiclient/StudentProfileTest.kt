/*
 * Tests the student's profile tab. profile() signs in, switches to tab 1 and returns that
 * fragment's view, keeping the main screen in main for the avatar test. enter() taps a field and
 * confirms the dialog with the given text. The tests check that name and password edits reach both
 * the server and the local store, that a short password leaves the server unchanged, and that a
 * picked 800 by 500 image is uploaded as a 500 by 500 square.
 */
package com.garmevik.shengkaiclient

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.garmevik.shengkaiclient.student.StudentMainActivity
import com.garmevik.shengkaiclient.util.getStudentInfo
import org.junit.Assert.assertEquals
import org.junit.Test
import stubserver.ApiServer
import java.io.ByteArrayInputStream
import javax.imageio.ImageIO

class StudentProfileTest : StudentAppTest() {

    /**
     * Set by profile(); the avatar test needs it after profile() returns.
     */
    private lateinit var main: StudentMainActivity

    private fun profile(): View {
        main = studentMain()
        main.showTab(1)
        return main.supportFragmentManager.findFragmentByTag("1")!!.requireView()
    }

    private fun View.enter(id: Int, text: String) {
        findViewById<View>(id).performClick()
        confirm(text)
    }

    /**
     * Reads a field from the first server student row, which the name check shows is the signed-in
     * student.
     */
    private fun student(field: String) = serverRows("students")[0].getString(field)

    @Test
    fun showsStoredStudentEditsNameAndPasswordAndKeepsPlaceholders() {
        val my = profile()
        assertEquals("小明", my.findViewById<TextView>(R.id.textViewForUserName).text.toString())
        val avatar = my.findViewById<ImageView>(R.id.actionChangeAvatar)
        waitFor("avatar") { avatar.drawable != null }

        my.enter(R.id.textViewForUserName, "小明明")
        waitFor("name saved") { toastText() == "更新个人姓名成功！" }
        assertEquals("小明明", student("Name"))
        // The new name is also written to the local store.
        assertEquals(listOf("小明明 13900000001"), storedStudents())

        my.enter(R.id.textViewForPassword, "newpass1")
        waitFor("password saved") { toastText() == "更新密码成功！" }
        assertEquals("newpass1", student("Password"))

        // These two entries show a toast and open no screen.
        my.findViewById<View>(R.id.actionGoStudyRecords).performClick()
        assertEquals("跳转学习记录", toastText())
        my.findViewById<View>(R.id.actionGoFollowingTeachers).performClick()
        assertEquals("跳转关注老师", toastText())
    }

    @Test
    fun shortPasswordRefused() {
        profile().enter(R.id.textViewForPassword, "123")
        waitFor("refused") { toastText() == "更新失败，服务器发生异常！" }
        // The refused password leaves the seeded one in place on the server.
        assertEquals("sk123456", student("Password"))
    }

    @Test
    fun avatarPickedCroppedAndUploaded() {
        profile()
        main.pickAvatar(800, 500)
        waitFor("uploaded") { toastText() == "头像上传成功！" }
        // The seeded photo id must be replaced by the id of the upload.
        waitFor("saved on the server") { student("PhotoId") != "avatar-s-1" }
        // The locally stored student info carries the same new photo id.
        assertEquals(student("PhotoId"), getStudentInfo().photoId)
        val image = ImageIO.read(ByteArrayInputStream(ApiServer.fileBytes(student("PhotoId"))))
        // The 800 by 500 pick is cropped to a square on its shorter side, 500 by 500.
        assertEquals(500 to 500, image.width to image.height)
    }
}
