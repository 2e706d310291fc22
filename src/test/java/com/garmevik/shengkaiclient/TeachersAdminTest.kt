/*
 * Exercises the teacher lists an admin opens from the My tab. The all-teachers screen filters by
 * typed text, and taps on the table's action columns approve a teacher, make them an admin, save a
 * remark and start a call. Each change is checked against the server's stored row, and the
 * approved teacher can then sign in. The recommended-teachers screen lists its single row, and one
 * destroyed before its load ends leaves no dialog.
 */
package com.garmevik.shengkaiclient

import android.app.Activity
import android.view.ViewGroup
import android.widget.EditText
import com.bin.david.form.core.SmartTable
import com.garmevik.shengkaiclient.teacher.AllTeachersActivity
import com.garmevik.shengkaiclient.teacher.MyTeachersActivity
import com.garmevik.shengkaiclient.teacher.TeacherMainActivity
import com.garmevik.shengkaiclient.util.RecommendTeacherItemResponse
import com.garmevik.shengkaiclient.util.TeacherItemResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class TeachersAdminTest : AppTest() {

    /** Opens the screen a button of the My tab starts. */
    private inline fun <reified T : Activity> TeacherMainActivity.open(button: Int): T {
        click(button)
        return opened()
    }

    @Test
    fun adminSearchesApprovesPromotesRemarksAndCalls() {
        val all = signInTeacher("13800000001", tab = 3).open<AllTeachersActivity>(R.id.actionForShowAllTeacher)
        waitFor("all teachers") { all.text(R.id.textViewForAllTeachersTitle) == "所有老师(4)" }
        val search = all.findViewById<EditText>(R.id.searchViewForTeacherName)
        search.setText("0003")
        (search.parent as ViewGroup).getChildAt(1).performClick()
        assertEquals("老师名多(1)", all.text(R.id.textViewForAllTeachersTitle))
        val table = all.findViewById<SmartTable<TeacherItemResponse>>(R.id.smartTable)
        assertEquals("t-new", table.tableData.t.single().ID)

        // Cells are tapped by column and row: with one row left, columns 8, 9 and 10 hold the
        // approve, admin and remark actions and column 6 the call, each behind a confirm dialog.
        tapCell(table, 8, 0)
        confirm()
        waitFor("approved") { serverRow("teachers", "t-new").getBoolean("IsValid") }
        assertEquals("更新成功！", toastText())

        tapCell(table, 9, 0)
        confirm()
        waitFor("made admin") { serverRow("teachers", "t-new").getBoolean("IsAppAdmin") }

        tapCell(table, 10, 0)
        confirm("新来的老师")
        waitFor("remark saved") { serverRow("teachers", "t-new").getString("Remark") == "新来的老师" }

        tapCell(table, 6, 0)
        confirm()
        assertEquals("tel:13800000003", shadowOf(all).nextStartedActivity.data.toString())

        signInTeacher("13800000003", tab = 3) // the approved teacher can sign in
    }

    @Test
    fun myRecommendedTeachers() {
        // The activity is destroyed right after setup and the looper is then run, so its pending
        // load finishes with no screen; no dialog may have been shown for it.
        Robolectric.buildActivity(MyTeachersActivity::class.java).setup().destroy() // left before the load
        idle(1)
        assertNull(ShadowDialog.getLatestDialog())
        val mine = signInTeacher(tab = 3).open<MyTeachersActivity>(R.id.actionForShowMyTeacherUsers)
        waitFor("recommended teachers") { mine.text(R.id.textViewForAllTeachersTitle) == "我推荐的老师(1)" }
        val rows = mine.findViewById<SmartTable<RecommendTeacherItemResponse>>(R.id.smartTable).tableData.t
        assertEquals("盛开用户_0004", rows.single().Name)
    }
}
