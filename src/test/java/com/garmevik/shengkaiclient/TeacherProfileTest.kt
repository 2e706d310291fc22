/*
 * Checks the My tab for a teacher who is not an admin: the all-teachers button is hidden, and a
 * picked avatar is uploaded and its photo id stored on the server and in the local teacher record.
 * The default name can be changed once, after which renaming is refused. Scrolling down shows the
 * minibar, and an empty notice cannot be opened.
 */
package com.garmevik.shengkaiclient

import android.view.View
import com.garmevik.shengkaiclient.util.getTeacherInfo
import org.junit.Assert.assertEquals
import org.junit.Test
import stubserver.ApiServer
import java.io.ByteArrayInputStream
import javax.imageio.ImageIO

class TeacherProfileTest : AppTest() {

    @Test
    fun changeAvatarAndRenameOnce() {
        val main = signInTeacher("13800000004", "zhao1234", tab = 3)
        assertEquals("盛开用户_0004", main.text(R.id.textViewForUserName))
        assertEquals(View.GONE, main.findViewById<View>(R.id.actionForShowAllTeacher).visibility)

        main.pickAvatar(800, 400)
        waitFor("avatar saved") { serverRow("teachers", "t-zhao").has("PhotoId") }
        assertEquals("头像上传成功！", toastText())
        val photoId = serverRow("teachers", "t-zhao").getString("PhotoId")
        assertEquals(photoId, getTeacherInfo().photoId)
        val stored = ImageIO.read(ByteArrayInputStream(ApiServer.fileBytes(photoId)))
        // An 800 by 400 pick comes back from the server as a 400 by 400 square.
        assertEquals(400 to 400, stored.width to stored.height)

        main.click(R.id.textViewForUserName)
        confirm("赵老师")
        waitFor("renamed") { main.text(R.id.textViewForUserName) == "赵老师" }
        assertEquals("更新个人姓名成功！", toastText())
        assertEquals("赵老师", serverRow("teachers", "t-zhao").getString("Name"))
        assertEquals("赵老师", getTeacherInfo().name)

        // A second rename is refused with an alert instead of a name dialog.
        main.click(R.id.textViewForUserName)
        assertEquals("修改姓名请联系管理员！", dialogText())

        main.findViewById<View>(R.id.scrollView).scrollTo(0, 400)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.viewForMinibar).visibility)
    }

    @Test
    fun openingAnEmptyNoticeIsRefused() {
        val main = signInTeacher("13800000004", "zhao1234", tab = 3)
        main.click(R.id.actionForOpenNotice)
        assertEquals("请先填写活动公告！", toastText())
    }
}
