/*
 * Tests the teacher's study-records tab, whose rows are read straight from its SmartTable. Dates
 * are set by picking a day in the DatePickerDialog fragment that a field opens and pressing its OK
 * button. Searches by date range and mobile narrow the table. Taps on cells of the first row open
 * an avatar preview, the course detail or a remark edit, and paging runs past the last page and
 * back.
 */
package com.garmevik.shengkaiclient

import android.view.View
import android.widget.ImageView
import com.afollestad.materialdialogs.customview.getCustomView
import com.bin.david.form.core.SmartTable
import com.garmevik.shengkaiclient.model.MyUser
import com.garmevik.shengkaiclient.teacher.CourseDetailActivity
import com.garmevik.shengkaiclient.teacher.TeacherMainActivity
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import stubserver.ApiServer

class StudyRecordsTest : AppTest() {

    /** Picks a date in the date dialog the field opens. */
    private fun TeacherMainActivity.pickDate(field: Int, y: Int, m: Int, d: Int) {
        click(field)
        // Lets the field's click add the dialog fragment before it is looked up by tag.
        idle()
        val picker = supportFragmentManager.findFragmentByTag("DatePickerDialog") as DatePickerDialog
        // The picker counts months from zero, so May, given as 5, is passed as 4.
        picker.onDayOfMonthSelected(y, m - 1, d)
        picker.requireView().findViewById<View>(com.wdullaer.materialdatetimepicker.R.id.mdtp_ok).performClick()
        idle()
    }

    @Suppress("UNCHECKED_CAST")
    private fun TeacherMainActivity.rows() = findViewById<SmartTable<MyUser>>(R.id.smartTable).tableData?.t.orEmpty()

    @Test
    fun searchPreviewAvatarOpenCourseAndEditRemark() {
        val main = signInTeacher(tab = 1)
        // The unfiltered first page holds six records.
        waitFor("all records") { main.rows().size == 6 }
        main.pickDate(R.id.editTextForDateStart, 2024, 5, 2)
        main.pickDate(R.id.editTextForDateEnd, 2024, 5, 10)
        main.type(R.id.editTextForSearchMobile, "13900000001")
        main.click(R.id.buttonForSearchStudyRecord)
        // The date range and the mobile together leave a single record.
        waitFor("found record") { main.rows().map { it.CName } == listOf("认识图形") }
        assertEquals("重点关注", main.rows()[0].Remark)

        val table = main.findViewById<SmartTable<MyUser>>(R.id.smartTable)
        // Cell (1, 0) opens a dialog whose custom view is an ImageView for the avatar.
        tapCell(table, 1, 0)
        val preview = dialog()
        assertTrue(preview.isShowing && preview.getCustomView() is ImageView)
        waitFor("avatar shown") { (preview.getCustomView() as ImageView).drawable != null }
        preview.dismiss()

        // Cell (6, 0) opens the teacher course detail for that record's course.
        tapCell(table, 6, 0)
        val detail = opened<CourseDetailActivity>()
        waitFor("course detail") { detail.text(R.id.textViewForCourseTitle) == "认识图形" }

        // Cell (11, 0) asks for a new remark, and the toast comes at once while the server write
        // is awaited.
        tapCell(table, 11, 0)
        confirm("周末补课")
        assertEquals("修改备注成功", toastText())
        // The server must hold the new remark for the exact teacher and student pair.
        waitFor("remark saved") { ApiServer.stateJson().contains("\"TeacherID\":\"t-wang\",\"StudentID\":\"s-1\",\"Remark\":\"周末补课\"") }
    }

    @Test
    fun onlyOneDateIsRefused() {
        val main = signInTeacher(tab = 1)
        main.pickDate(R.id.editTextForDateStart, 2024, 5, 1)
        main.click(R.id.buttonForSearchStudyRecord)
        // A start date without an end date is refused at once with a toast.
        assertEquals("开始日期和结束日期需要同时填写！", toastText())
    }

    @Test
    fun pagingStepsBackPastTheLastPage() {
        val main = signInTeacher(tab = 1)
        waitFor("first page") { main.rows().size == 6 }
        main.click(R.id.calendar_btn_next)
        // Past the last page the table is empty and next is disabled, while prev stays enabled.
        waitFor("past the last page") { !main.findViewById<View>(R.id.calendar_btn_next).isEnabled }
        assertTrue(main.rows().isEmpty())
        assertTrue(main.findViewById<View>(R.id.calendar_btn_prev).isEnabled)
        main.click(R.id.calendar_btn_prev)
        waitFor("first page again") { main.rows().size == 6 }
        // On the first page prev is disabled again and next is enabled.
        assertFalse(main.findViewById<View>(R.id.calendar_btn_prev).isEnabled)
        assertTrue(main.findViewById<View>(R.id.calendar_btn_next).isEnabled)
    }
}
