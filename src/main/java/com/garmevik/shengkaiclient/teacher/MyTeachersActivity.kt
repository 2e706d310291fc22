/*
 * Lists the teachers recommended by the current user in a SmartTable. onCreate binds and
 * configures the table, then schedules one load message 500 ms later. The handler shows a loading
 * dialog and calls apiGetRecommendTeachers. On success it fills the table and the title count; on
 * an error it shows a toast and closes.
 */
package com.garmevik.shengkaiclient.teacher

import android.os.Bundle
import android.os.Handler
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.bin.david.form.core.SmartTable
import com.garmevik.shengkaiclient.R
import com.garmevik.shengkaiclient.util.RecommendTeacherItemResponse
import com.garmevik.shengkaiclient.util.apiGetRecommendTeachers
import com.garmevik.shengkaiclient.util.hideLoadingDialog
import com.garmevik.shengkaiclient.util.loadDefaultConfig
import com.garmevik.shengkaiclient.util.showLoadingDialog
import com.garmevik.shengkaiclient.util.toast

private const val MSG_LOAD_TEACHERS = 0x01000

class MyTeachersActivity : AppCompatActivity() {

    /**
     * lateinit: it is assigned in initViews, which must run before any loadTeachers call.
     */
    private lateinit var smartTable: SmartTable<RecommendTeacherItemResponse>

    private val mHandler = Handler {
        when (it.what) {
            MSG_LOAD_TEACHERS -> {
                showLoadingDialog(this@MyTeachersActivity, "载入中...")
                // The dialog is hidden before either outcome is handled, so it never stays up
                // after the call returns.
                apiGetRecommendTeachers { teachers, e ->
                    hideLoadingDialog()
                    if (e != null) {
                        // The toast appears only when the exception has a message, but the
                        // activity closes either way.
                        e.message?.let { message -> toast(message) }
                        finish()
                        return@apiGetRecommendTeachers
                    }

                    // A null list is shown as an empty table with a count of 0.
                    loadTeachers(teachers ?: ArrayList())
                }
                return@Handler true
            }
        }

        return@Handler false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_teachers)

        initViews()
        refreshTable()
    }

    private fun initViews() {
        smartTable = findViewById(R.id.smartTable)
        smartTable.loadDefaultConfig(this)
    }

    private fun refreshTable() {
        // The load is delayed 500 ms; calling this again queues another load.
        mHandler.sendEmptyMessageDelayed(MSG_LOAD_TEACHERS, 500)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removes a load that is still pending, so it cannot start after the activity is
        // destroyed.
        mHandler.removeMessages(MSG_LOAD_TEACHERS)
    }

    fun loadTeachers(teachers: List<RecommendTeacherItemResponse>) {
        // The title shows the list size, for example 3 teachers give a count of (3).
        findViewById<TextView>(R.id.textViewForAllTeachersTitle).text = "我推荐的老师(${teachers.size})"
        smartTable.setData(teachers)
    }
}
