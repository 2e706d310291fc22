package com.garmevik.shengkaiclient.teacher

import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.bin.david.form.core.SmartTable
import com.garmevik.shengkaiclient.R
import com.garmevik.shengkaiclient.util.RecommendTeacherItemResponse
import com.garmevik.shengkaiclient.util.apiGetAllTeachers
import com.garmevik.shengkaiclient.util.hideLoadingDialog
import com.garmevik.shengkaiclient.util.loadDefaultConfig
import com.garmevik.shengkaiclient.util.showLoadingDialog
import com.garmevik.shengkaiclient.util.toast

/**
 * Private to this file, so the same value in the other activities never clashes with it.
 */
private const val MSG_LOAD_TEACHERS = 0x01000

class AllTeachersActivity : AppCompatActivity() {

    private lateinit var allRecommendTeachers: List<RecommendTeacherItemResponse>
    private lateinit var smartTable: SmartTable<RecommendTeacherItemResponse>

    /**
     * Created with the activity on the main thread, so messages and the calls they make run on
     * that thread's looper.
     */
    private val mHandler = Handler {
        when (it.what) {
            MSG_LOAD_TEACHERS -> {
                showLoadingDialog(this@AllTeachersActivity)
                apiGetAllTeachers { teachers, e ->
                    hideLoadingDialog()
                    if (e != null) {
                        toast(e.message ?: "服务器异常！")
                        finish()
                        return@apiGetAllTeachers
                    }

                    // A null list with no error shows an empty table instead of closing the
                    // screen.
                    loadTeachers(teachers ?: ArrayList())
                }
            }
        }

        // Returning false lets Handler.handleMessage see the message as well.
        return@Handler false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_all_teachers)

        // Empty until the first load completes, so a search before then matches nothing and the
        // title reads 0.
        allRecommendTeachers = ArrayList()

        initViews()
        // The fetch starts 500 ms after onCreate.
        refreshTable()
    }

    private fun initViews() {
        smartTable = findViewById(R.id.smartTable)
        smartTable.loadDefaultConfig(this)
    }

    private fun refreshTable() {
        mHandler.sendEmptyMessageDelayed(MSG_LOAD_TEACHERS, 500)
    }

    private var currentConditionTeacherName = ""
    fun queryByTeacherName(v: View) {
        val searchViewForTeacherName = findViewById<EditText>(R.id.searchViewForTeacherName)
        val teacherName = searchViewForTeacherName.text.toString()

        // Kept so loadTeachers can apply the same filter again to newly fetched data.
        currentConditionTeacherName = teacherName

        if (teacherName !== "") {
            // Case-sensitive substring match; a teacher whose name is null never matches.
            val queryArray = allRecommendTeachers.filter {
                it.name?.contains(teacherName) ?: false
            }

            findViewById<TextView>(R.id.textViewForAllTeachersTitle).text = "老师名多(${queryArray.size})"
            smartTable.setData(queryArray)

            return
        }

        findViewById<TextView>(R.id.textViewForAllTeachersTitle).text = "所有老师(${allRecommendTeachers.size})"
        smartTable.setData(allRecommendTeachers)
    }

    fun loadTeachers(teachers: List<RecommendTeacherItemResponse>) {
        allRecommendTeachers = teachers

        findViewById<TextView>(R.id.textViewForAllTeachersTitle).text = "所有老师(${allRecommendTeachers.size})"

        // Goes through the search path, which overwrites the title just set with the filtered
        // count.
        if (currentConditionTeacherName !== "") {
            queryByTeacherName(smartTable)
        } else {
            smartTable.setData(teachers)
        }
    }
}
