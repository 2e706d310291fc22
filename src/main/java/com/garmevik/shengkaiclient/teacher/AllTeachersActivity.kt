/*
 * Shows teacher records in a SmartTable and lets the user filter them by name, call listed phone
 * numbers, toggle two yes/no flags and edit a remark. Loading goes through a Handler message
 * posted 500 ms later. Its reply fills allTeachers, which the name filter reads. loadAllTeachers
 * sets the table data and binds column taps to that same list, so a tap position indexes the rows
 * on screen. After each edit the table is set up again and reloaded the same way, and the saved
 * search text is applied again.
 */
package com.garmevik.shengkaiclient.teacher

import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.bin.david.form.core.SmartTable
import com.bin.david.form.data.CellInfo
import com.bin.david.form.data.format.IFormat
import com.bin.david.form.data.format.bg.BaseCellBackgroundFormat
import com.bin.david.form.listener.OnColumnItemClickListener
import com.garmevik.shengkaiclient.R
import com.garmevik.shengkaiclient.util.TeacherItemResponse
import com.garmevik.shengkaiclient.util.apiGetAllTeachers
import com.garmevik.shengkaiclient.util.apiToggleUserIsAppAdmin
import com.garmevik.shengkaiclient.util.apiToggleUserIsValid
import com.garmevik.shengkaiclient.util.apiUpdateUserRemark
import com.garmevik.shengkaiclient.util.callPhoneNumber
import com.garmevik.shengkaiclient.util.confirm
import com.garmevik.shengkaiclient.util.hideLoadingDialog
import com.garmevik.shengkaiclient.util.loadDefaultConfig
import com.garmevik.shengkaiclient.util.showLoadingDialog
import com.garmevik.shengkaiclient.util.showTextAreaDialog
import com.garmevik.shengkaiclient.util.toast

/**
 * Message code that mHandler handles and that onDestroy removes from the queue.
 */
private const val MSG_LOAD_TEACHERS = 0x01000

class AllTeachersActivity : AppCompatActivity() {

    private lateinit var allTeachers: List<TeacherItemResponse>
    private lateinit var smartTable: SmartTable<TeacherItemResponse>
    /**
     * Returning true marks the load message as handled; any other code returns false.
     */
    private val mHandler = Handler(Handler.Callback { msg ->
        when (msg.what) {
            MSG_LOAD_TEACHERS -> {
                showLoadingDialog(this, "载入中...")
                apiGetAllTeachers { list, error ->
                    hideLoadingDialog()
                    if (error == null) {
                        // A reply with no error and a null list is shown as an empty table.
                        loadTeachers(list ?: arrayListOf())
                    } else {
                        toast(error.message ?: "服务器异常！")
                        // On failure the screen closes after the toast.
                        finish()
                    }
                }
                true
            }
            else -> {
                false
            }
        }

    })


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_all_teachers)

        // Gives the name filter an empty list to read before the first reply arrives.
        allTeachers = ArrayList()

        initViews()
        refreshTable()
    }

    private fun initViews() {
        smartTable = findViewById(R.id.smartTable)
        smartTable.loadDefaultConfig(this)

        val bgFormat: BaseCellBackgroundFormat<CellInfo<Any>> =
            object : BaseCellBackgroundFormat<CellInfo<Any>>() {
                override fun getBackGroundColor(cellInfo: CellInfo<Any>): Int {
                    // Cells in columns 8 and 9 whose raw data is true are green; other cells are
                    // pale blue on even row indices and transparent on odd ones. Example: row 4,
                    // column 3 is pale blue; row 3, column 9 holding true is green.
                    return if ((cellInfo.col == 8 || cellInfo.col == 9) && cellInfo.data == true) {
                        Color.parseColor("#6600ff00")
                    } else if (cellInfo.row%2 == 0){
                        Color.parseColor("#F4F9FF")
                    }else{
                        Color.TRANSPARENT
                    }
                }
            }
        // Each edit calls initViews again, which looks up the table again and installs a new
        // background format.
        smartTable.config.setContentCellBackgroundFormat(bgFormat)
    }

    private fun refreshTable() {
        mHandler.sendEmptyMessageDelayed(MSG_LOAD_TEACHERS, 500)
    }

    /**
     * Last search text; while it is not empty, each reload filters again.
     */
    private var currentConditionTeacherName = ""
    /**
     * v is not read; loadTeachers passes the table only to fit the signature.
     */
    fun queryByTeacherName(v: View) {
        val searchViewForTeacherName = findViewById<EditText>(R.id.searchViewForTeacherName)
        val teacherName = searchViewForTeacherName.text.toString()

        currentConditionTeacherName = teacherName

        if (teacherName != "") {
            // Case-sensitive substring match, so "ab" matches "cab"; a null Name never matches.
            val queryArray = allTeachers.filter {
                it.Name?.contains(teacherName) ?: false
            }

            findViewById<TextView>(R.id.textViewForAllTeachersTitle).text = "老师名多(${queryArray.size})"
            loadAllTeachers(queryArray)

            return
        }

        // An empty search shows every row and the full count.
        findViewById<TextView>(R.id.textViewForAllTeachersTitle).text = "所有老师(${allTeachers.size})"
        loadAllTeachers(allTeachers)
    }

    override fun onDestroy() {
        super.onDestroy()
        mHandler.removeMessages(MSG_LOAD_TEACHERS)
    }

    fun loadTeachers(teachers: List<TeacherItemResponse>) {
        allTeachers = teachers

        findViewById<TextView>(R.id.textViewForAllTeachersTitle).text = "所有老师(${allTeachers.size})"

        // Filtering again reads the EditText text anew rather than the stored value.
        if (currentConditionTeacherName != "") {
            queryByTeacherName(smartTable)
        } else {
            loadAllTeachers(teachers)
        }
    }

    /**
     * Shows the given rows, all or a search result, and binds the column taps to them, so a tapped
     * row acts on the teacher it shows.
     */
    private fun loadAllTeachers(teachers: List<TeacherItemResponse>) {
        smartTable.setData(teachers)

        // Columns 2 and 6 are dialled only when the tapped value is non-empty and all digits, so
        // "12 34" is ignored.
        smartTable.tableData?.columns?.get(2)?.onColumnItemClickListener =
            OnColumnItemClickListener { column, value, data, position ->
                if (value.isNullOrEmpty() || !TextUtils.isDigitsOnly(value)) return@OnColumnItemClickListener
                confirm(message = "确认拨打电话【$value】吗？") { callPhoneNumber(this, value) }
            }
        smartTable.tableData?.columns?.get(6)?.onColumnItemClickListener =
            OnColumnItemClickListener { column, value, data, position ->
                if (value.isNullOrEmpty() || !TextUtils.isDigitsOnly(value)) return@OnColumnItemClickListener
                confirm(message = "确认拨打电话【$value】吗？") { callPhoneNumber(this, value) }
            }
        // value is the shown text, which the format below maps to 是 or 否, and the prompt wording
        // follows it. position indexes teachers, the list passed in here, so a filtered row maps
        // to its own record. ID!! throws if the ID is null.
        smartTable.tableData?.columns?.get(8)?.onColumnItemClickListener =
            OnColumnItemClickListener { column, value, data, position ->
                confirm(
                    message = if (value == "否") {
                        "是否审核通过？"
                    } else {
                        "是否取消审核通过？"
                    }
                ) {
                    // No result is read from the call before the table reloads and the toast is
                    // shown.
                    apiToggleUserIsValid(teachers[position].ID!!)
                    initViews()
                    refreshTable()
                    toast("更新成功！")
                }
            }
        // true shows as 是; any other value, including null, shows as 否.
        smartTable.tableData?.columns?.get(8)?.format = IFormat { v -> if (v == true){ "是" }else{ "否"} }
        smartTable.tableData?.columns?.get(9)?.onColumnItemClickListener =
            OnColumnItemClickListener { column, value, data, position ->
                confirm(
                    message = if (value == "否") {
                        "是否设置超管？"
                    } else {
                        "是否取消设置超管？"
                    }
                ) {
                    apiToggleUserIsAppAdmin(teachers[position].ID!!)
                    initViews()
                    refreshTable()
                    toast("更新成功！")
                }
            }
        smartTable.tableData?.columns?.get(9)?.format = IFormat { v -> if (v == true){ "是" }else{ "否"} }

        // Column 10 opens a dialog filled with the current remark. On submit it closes the dialog,
        // sends the new text s for that row's ID and reloads the table.
        smartTable.tableData?.columns?.get(10)?.onColumnItemClickListener =
            OnColumnItemClickListener { column, value, data, position ->
                showTextAreaDialog(
                    this,
                    "编辑备注",
                    value
                ) { dialog, s ->
                    dialog.dismiss()
                    apiUpdateUserRemark(teachers[position].ID!!, s)
                    initViews()
                    refreshTable()
                    toast("更新成功！")
                }
            }
    }
}
