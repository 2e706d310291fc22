package com.garmevik.shengkaiclient

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import androidx.fragment.app.FragmentTabHost
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.input.getInputField
import com.bin.david.form.core.SmartTable
import com.garmevik.shengkaiclient.teacher.AllTeachersActivity
import com.garmevik.shengkaiclient.teacher.MyTeachersActivity
import com.garmevik.shengkaiclient.teacher.TeacherLoginActivity
import com.garmevik.shengkaiclient.teacher.TeacherMainActivity
import com.garmevik.shengkaiclient.util.RecommendTeacherItemResponse
import com.garmevik.shengkaiclient.util.TeacherItemResponse
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubserver.ApiServer

/** Signs in as the app does and opens the My tab. */
private fun AppTest.myTab(mobile: String): TeacherMainActivity {
    val login = start<TeacherLoginActivity>()
    login.findViewById<CheckBox>(R.id.checkboxForAgreement).isChecked = true
    login.findViewById<EditText>(R.id.editTextForMobile).setText(mobile)
    login.findViewById<EditText>(R.id.editTextForPassword).setText("sk123456")
    login.click(R.id.actionTeacherLogin)
    var next: Intent? = null
    waitFor("sign-in") { shadowOf(login).nextStartedActivity?.also { next = it } != null }
    val main = Robolectric.buildActivity(TeacherMainActivity::class.java, next).setup().get()
    // Robolectric's TabHost keeps no tab views to tap: the tab is chosen as a tap would choose it.
    main.findViewById<FragmentTabHost>(R.id.container).currentTab = 3
    shadowOf(Looper.getMainLooper()).idle()
    return main
}

/** Opens the screen a button of the My tab starts. */
private inline fun <reified T : Activity> TeacherMainActivity.open(button: Int): T {
    findViewById<View>(button).performClick()
    return Robolectric.buildActivity(T::class.java, shadowOf(this).nextStartedActivity).setup().get()
}

/** Taps the middle of a body cell of the table, as a finger does, and answers the dialog it opens. */
private fun tapCell(table: SmartTable<*>, col: Int, row: Int): MaterialDialog {
    table.measure(0, 0) // the columns as the table now draws them
    val widths = SmartTable::class.java.getDeclaredField("widths").apply { isAccessible = true }.get(table) as IntArray
    val x = widths.take(col).sum() + widths[col] / 2f
    val y = table.resources.displayMetrics.density * 36 * (row + 2.5f)
    listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach {
        table.dispatchTouchEvent(MotionEvent.obtain(0, 0, it, x - table.scrollX, y, 0))
    }
    val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
    shadowOf(Looper.getMainLooper()).idle() // lets it show before it is answered
    return dialog
}

private fun serverTeacher(id: String) = JsonParser.parseString(ApiServer.stateJson()).asJsonObject
    .getAsJsonArray("teachers").map { it.asJsonObject }.first { it["ID"].asString == id }

class TeachersAdminTest : AppTest() {

    @Test
    fun adminSearchesApprovesPromotesRemarksAndCalls() {
        val all = myTab("13800000001").open<AllTeachersActivity>(R.id.actionForShowAllTeacher)
        waitFor("all teachers") { all.text(R.id.textViewForAllTeachersTitle) == "所有老师(4)" }
        val search = all.findViewById<EditText>(R.id.searchViewForTeacherName)
        search.setText("0003")
        (search.parent as ViewGroup).getChildAt(1).performClick()
        assertEquals("老师名多(1)", all.text(R.id.textViewForAllTeachersTitle))
        val table = all.findViewById<SmartTable<TeacherItemResponse>>(R.id.smartTable)
        assertEquals("t-new", table.tableData.t.single().ID)

        tapCell(table, 8, 0).getActionButton(WhichButton.POSITIVE).performClick()
        waitFor("approved") { serverTeacher("t-new")["IsValid"].asBoolean }
        assertEquals("更新成功！", toastText())

        tapCell(table, 9, 0).getActionButton(WhichButton.POSITIVE).performClick()
        waitFor("made admin") { serverTeacher("t-new")["IsAppAdmin"].asBoolean }

        val remark = tapCell(table, 10, 0)
        remark.getInputField().setText("新来的老师")
        remark.getActionButton(WhichButton.POSITIVE).performClick()
        waitFor("remark saved") { serverTeacher("t-new")["Remark"].asString == "新来的老师" }

        tapCell(table, 6, 0).getActionButton(WhichButton.POSITIVE).performClick()
        assertEquals("tel:13800000003", shadowOf(all).nextStartedActivity.data.toString())

        myTab("13800000003") // the approved teacher can sign in
    }

    @Test
    fun myRecommendedTeachers() {
        val mine = myTab("13800000002").open<MyTeachersActivity>(R.id.actionForShowMyTeacherUsers)
        waitFor("recommended teachers") { mine.text(R.id.textViewForAllTeachersTitle) == "我推荐的老师(1)" }
        val rows = mine.findViewById<SmartTable<RecommendTeacherItemResponse>>(R.id.smartTable).tableData.t
        assertEquals("盛开用户_0004", rows.single().Name)
    }
}
