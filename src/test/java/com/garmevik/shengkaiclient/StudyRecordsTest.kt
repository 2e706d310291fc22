package com.garmevik.shengkaiclient

import android.content.Intent
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import androidx.fragment.app.FragmentTabHost
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.customview.getCustomView
import com.afollestad.materialdialogs.input.getInputField
import com.bin.david.form.core.SmartTable
import com.garmevik.shengkaiclient.model.MyUser
import com.garmevik.shengkaiclient.teacher.CourseDetailActivity
import com.garmevik.shengkaiclient.teacher.TeacherLoginActivity
import com.garmevik.shengkaiclient.teacher.TeacherMainActivity
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubserver.ApiServer

/** Signs in as the app does and opens tab [tab] of the teacher's main screen. */
private fun AppTest.teacherTab(tab: Int, mobile: String = "13800000002"): TeacherMainActivity {
    val login = start<TeacherLoginActivity>()
    login.findViewById<CheckBox>(R.id.checkboxForAgreement).isChecked = true
    login.findViewById<EditText>(R.id.editTextForMobile).setText(mobile)
    login.findViewById<EditText>(R.id.editTextForPassword).setText("sk123456")
    login.click(R.id.actionTeacherLogin)
    var next: Intent? = null
    waitFor("sign-in") { shadowOf(login).nextStartedActivity?.also { next = it } != null }
    val main = Robolectric.buildActivity(TeacherMainActivity::class.java, next).setup().get()
    // Robolectric's TabHost keeps no tab views to tap: the tab is chosen as a tap would choose it.
    main.findViewById<FragmentTabHost>(R.id.container).currentTab = tab
    shadowOf(Looper.getMainLooper()).idle()
    return main
}

/** Taps the middle of a body cell of the table, as a finger does. */
private fun tapCell(table: SmartTable<*>, col: Int, row: Int) {
    table.measure(0, 0) // the columns as the table now draws them
    val widths = SmartTable::class.java.getDeclaredField("widths").apply { isAccessible = true }.get(table) as IntArray
    val x = widths.take(col).sum() + widths[col] / 2f
    val y = table.resources.displayMetrics.density * 36 * (row + 2.5f)
    listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach {
        table.dispatchTouchEvent(MotionEvent.obtain(0, 0, it, x - table.scrollX, y, 0))
    }
}

/** Picks a date in the date dialog the field opens. */
private fun TeacherMainActivity.pickDate(field: Int, y: Int, m: Int, d: Int) {
    findViewById<View>(field).performClick()
    shadowOf(Looper.getMainLooper()).idle()
    val picker = supportFragmentManager.findFragmentByTag("DatePickerDialog") as DatePickerDialog
    picker.onDayOfMonthSelected(y, m - 1, d)
    picker.requireView().findViewById<View>(com.wdullaer.materialdatetimepicker.R.id.mdtp_ok).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

class StudyRecordsTest : AppTest() {

    @Suppress("UNCHECKED_CAST")
    private fun TeacherMainActivity.rows() = findViewById<SmartTable<MyUser>>(R.id.smartTable).tableData?.t.orEmpty()

    @Test
    fun searchPreviewAvatarOpenCourseAndEditRemark() {
        val main = teacherTab(1)
        waitFor("all records") { main.rows().size == 6 }
        main.pickDate(R.id.editTextForDateStart, 2024, 5, 2)
        main.pickDate(R.id.editTextForDateEnd, 2024, 5, 10)
        main.findViewById<EditText>(R.id.editTextForSearchMobile).setText("13900000001")
        main.click(R.id.buttonForSearchStudyRecord)
        waitFor("found record") { main.rows().map { it.CName } == listOf("认识图形") }
        assertEquals("重点关注", main.rows()[0].Remark)

        val table = main.findViewById<SmartTable<MyUser>>(R.id.smartTable)
        tapCell(table, 1, 0)
        val preview = ShadowDialog.getLatestDialog() as MaterialDialog
        assertTrue(preview.isShowing && preview.getCustomView() is ImageView)
        preview.dismiss()

        tapCell(table, 6, 0)
        val detail = Robolectric.buildActivity(CourseDetailActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        waitFor("course detail") { detail.text(R.id.textViewForCourseTitle) == "认识图形" }

        tapCell(table, 11, 0)
        val remark = ShadowDialog.getLatestDialog() as MaterialDialog
        shadowOf(Looper.getMainLooper()).idle()
        remark.getInputField().setText("周末补课")
        remark.getActionButton(WhichButton.POSITIVE).performClick()
        assertEquals("修改备注成功", toastText())
        waitFor("remark saved") { ApiServer.stateJson().contains("\"TeacherID\":\"t-wang\",\"StudentID\":\"s-1\",\"Remark\":\"周末补课\"") }
    }

    @Test
    fun onlyOneDateIsRefused() {
        val main = teacherTab(1)
        main.pickDate(R.id.editTextForDateStart, 2024, 5, 1)
        main.click(R.id.buttonForSearchStudyRecord)
        assertEquals("开始日期和结束日期需要同时填写！", toastText())
    }

    @Test
    fun pagingStepsBackPastTheLastPage() {
        val main = teacherTab(1)
        waitFor("first page") { main.rows().size == 6 }
        main.click(R.id.calendar_btn_next)
        waitFor("past the last page") { !main.findViewById<View>(R.id.calendar_btn_next).isEnabled }
        assertTrue(main.rows().isEmpty())
        assertTrue(main.findViewById<View>(R.id.calendar_btn_prev).isEnabled)
        main.click(R.id.calendar_btn_prev)
        waitFor("first page again") { main.rows().size == 6 }
        assertFalse(main.findViewById<View>(R.id.calendar_btn_prev).isEnabled)
        assertTrue(main.findViewById<View>(R.id.calendar_btn_next).isEnabled)
    }
}
