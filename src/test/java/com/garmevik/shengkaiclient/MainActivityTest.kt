/*
 * Starts the role-choice screen and checks both role buttons and that the update check settles on
 * the up-to-date message.
 */
package com.garmevik.shengkaiclient

import org.junit.Assert.assertEquals
import org.junit.Test

class MainActivityTest : AppTest() {

    @Test
    fun showsRolesAndUpdateCheck() {
        val activity = start<MainActivity>()
        assertEquals("我是老师", activity.text(R.id.actionTeacherLogin))
        assertEquals("我是学生", activity.text(R.id.actionStudentLogin))
        waitFor("update check") { activity.text(R.id.checkUpdateStatus) == "已是最新版" }
    }
}
