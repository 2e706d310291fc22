package com.garmevik.shengkaiclient

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentTabHost
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.input.getInputField
import com.garmevik.shengkaiclient.student.StudentMainActivity
import com.garmevik.shengkaiclient.util.getStudentInfo
import com.yalantis.ucrop.UCropActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubserver.ApiServer
import java.io.ByteArrayInputStream
import java.io.File
import javax.imageio.ImageIO

class StudentProfileTest : StudentAppTest() {

    private lateinit var main: StudentMainActivity

    private fun profile(): View {
        main = studentMain()
        main.findViewById<FragmentTabHost>(R.id.container).currentTab = 1
        idle(0)
        return main.supportFragmentManager.findFragmentByTag("1")!!.requireView()
    }

    private fun View.enter(id: Int, text: String) {
        findViewById<View>(id).performClick()
        dialog()!!.getInputField().setText(text)
        dialog()!!.getActionButton(WhichButton.POSITIVE).performClick()
    }

    private fun student(field: String) = serverList("students").getJSONObject(0).getString(field)

    @Test
    fun showsStoredStudentEditsNameAndPasswordAndKeepsPlaceholders() {
        val my = profile()
        assertEquals("小明", my.findViewById<TextView>(R.id.textViewForUserName).text.toString())
        val avatar = my.findViewById<ImageView>(R.id.actionChangeAvatar)
        waitFor("avatar") { avatar.drawable != null }

        my.enter(R.id.textViewForUserName, "小明明")
        waitFor("name saved") { toastText() == "更新个人姓名成功！" }
        assertEquals("小明明", student("Name"))
        assertEquals(listOf("小明明 13900000001"), storedStudents())

        my.enter(R.id.textViewForPassword, "newpass1")
        waitFor("password saved") { toastText() == "更新密码成功！" }
        assertEquals("newpass1", student("Password"))

        my.findViewById<View>(R.id.actionGoStudyRecords).performClick()
        assertEquals("跳转学习记录", toastText())
        my.findViewById<View>(R.id.actionGoFollowingTeachers).performClick()
        assertEquals("跳转关注老师", toastText())
    }

    @Test
    fun shortPasswordRefused() {
        profile().enter(R.id.textViewForPassword, "123")
        waitFor("refused") { toastText() == "更新失败，服务器发生异常！" }
        assertEquals("sk123456", student("Password"))
    }

    @Test
    fun avatarPickedCroppedAndUploaded() {
        val my = profile()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
        val picture = File(main.cacheDir, "picked.png")
        picture.outputStream().use { Bitmap.createBitmap(800, 500, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        my.findViewById<View>(R.id.actionChangeAvatar).performClick()
        idle(0)
        val pick = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, pick.action)
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        val crop = shadowOf(main).nextStartedActivityForResult.intent
        val cropper = shadowOf(Robolectric.buildActivity(UCropActivity::class.java, crop).setup().get())
        shadowOf(main).receiveResult(crop, cropper.resultCode, cropper.resultIntent)
        waitFor("uploaded") { toastText() == "头像上传成功！" }
        waitFor("saved on the server") { student("PhotoId") != "avatar-s-1" }
        assertEquals(student("PhotoId"), getStudentInfo().photoId)
        val image = ImageIO.read(ByteArrayInputStream(ApiServer.fileBytes(student("PhotoId"))))
        assertEquals(500 to 500, image.width to image.height)
    }
}
