package com.garmevik.shengkaiclient

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import androidx.fragment.app.FragmentTabHost
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.input.getInputField
import com.garmevik.shengkaiclient.teacher.TeacherLoginActivity
import com.garmevik.shengkaiclient.teacher.TeacherMainActivity
import com.garmevik.shengkaiclient.util.getTeacherInfo
import com.google.gson.JsonParser
import com.yalantis.ucrop.UCropActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubserver.ApiServer
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.File
import javax.imageio.ImageIO

/** Signs in as the app does and opens the My tab. */
private fun AppTest.myTab(mobile: String, password: String): TeacherMainActivity {
    val login = start<TeacherLoginActivity>()
    login.findViewById<CheckBox>(R.id.checkboxForAgreement).isChecked = true
    login.findViewById<EditText>(R.id.editTextForMobile).setText(mobile)
    login.findViewById<EditText>(R.id.editTextForPassword).setText(password)
    login.click(R.id.actionTeacherLogin)
    var next: Intent? = null
    waitFor("sign-in") { shadowOf(login).nextStartedActivity?.also { next = it } != null }
    val main = Robolectric.buildActivity(TeacherMainActivity::class.java, next).setup().get()
    // Robolectric's TabHost keeps no tab views to tap: the tab is chosen as a tap would choose it.
    main.findViewById<FragmentTabHost>(R.id.container).currentTab = 3
    shadowOf(Looper.getMainLooper()).idle()
    return main
}

private fun serverTeacher(id: String) = JsonParser.parseString(ApiServer.stateJson()).asJsonObject
    .getAsJsonArray("teachers").map { it.asJsonObject }.first { it["ID"].asString == id }

class TeacherProfileTest : AppTest() {

    @Test
    fun changeAvatarAndRenameOnce() {
        val main = myTab("13800000004", "zhao1234")
        assertEquals("盛开用户_0004", main.text(R.id.textViewForUserName))
        assertEquals(View.GONE, main.findViewById<View>(R.id.actionForShowAllTeacher).visibility)

        shadowOf(main.application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
        main.click(R.id.actionChangeAvatar)
        shadowOf(Looper.getMainLooper()).idle()
        val pick = shadowOf(main).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        val png = File(main.cacheDir, "picked.png")
        ImageIO.write(BufferedImage(800, 400, BufferedImage.TYPE_INT_RGB), "png", png)
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        val cropRequest = shadowOf(main).nextStartedActivityForResult.intent
        val crop = Robolectric.buildActivity(UCropActivity::class.java, cropRequest).setup().get()
        shadowOf(main).receiveResult(cropRequest, shadowOf(crop).resultCode, shadowOf(crop).resultIntent)
        waitFor("avatar saved") { serverTeacher("t-zhao").has("PhotoId") }
        assertEquals("头像上传成功！", toastText())
        val photoId = serverTeacher("t-zhao")["PhotoId"].asString
        assertEquals(photoId, getTeacherInfo().photoId)
        val stored = ImageIO.read(ByteArrayInputStream(ApiServer.fileBytes(photoId)))
        assertEquals(400 to 400, stored.width to stored.height)

        main.click(R.id.textViewForUserName)
        val rename = ShadowDialog.getLatestDialog() as MaterialDialog
        shadowOf(Looper.getMainLooper()).idle()
        rename.getInputField().setText("赵老师")
        rename.getActionButton(WhichButton.POSITIVE).performClick()
        waitFor("renamed") { main.text(R.id.textViewForUserName) == "赵老师" }
        assertEquals("更新个人姓名成功！", toastText())
        assertEquals("赵老师", serverTeacher("t-zhao")["Name"].asString)
        assertEquals("赵老师", getTeacherInfo().name)

        main.click(R.id.textViewForUserName)
        val again = ShadowDialog.getLatestDialog() as MaterialDialog
        assertEquals("修改姓名请联系管理员！", again.findViewById<android.widget.TextView>(com.afollestad.materialdialogs.R.id.md_text_message).text.toString())

        main.findViewById<View>(R.id.scrollView).scrollTo(0, 400)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.viewForMinibar).visibility)
    }

    @Test
    fun openingAnEmptyNoticeIsRefused() {
        val main = myTab("13800000004", "zhao1234")
        main.click(R.id.actionForOpenNotice)
        assertEquals("请先填写活动公告！", toastText())
    }
}
