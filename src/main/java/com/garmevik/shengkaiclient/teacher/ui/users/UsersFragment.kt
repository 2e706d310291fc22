/*
 * Shows the current teacher's student study records in a SmartTable, filtered by an optional date
 * range and search text, and paged by skip and limit. Every reload is posted to mHandler as
 * message 4096 with a 300 ms delay. That message calls loadTable, which fetches one page through
 * apiGetStudentStudyRecord and rebuilds every column. The paging buttons move skip, and the load
 * callback steps skip back and toggles the buttons depending on whether the page came back empty.
 * Avatars load through Glide into avatarCacheMap, and the table redraws as each one arrives.
 */
package com.garmevik.shengkaiclient.teacher.ui.users

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import com.bin.david.form.core.SmartTable
import com.bin.david.form.data.column.Column
import com.bin.david.form.data.format.IFormat
import com.bin.david.form.data.format.draw.BitmapDrawFormat
import com.bin.david.form.data.table.TableData
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.garmevik.shengkaiclient.R
import com.garmevik.shengkaiclient.model.MyUser
import com.garmevik.shengkaiclient.teacher.CourseDetailActivity
import com.garmevik.shengkaiclient.teacher.ui.BaseFragment
import com.garmevik.shengkaiclient.util.DensityUtils
import com.garmevik.shengkaiclient.util.apiGetStudentStudyRecord
import com.garmevik.shengkaiclient.util.apiSaveStudentRemark
import com.garmevik.shengkaiclient.util.hideLoadingDialog
import com.garmevik.shengkaiclient.util.loadDefaultConfig
import com.garmevik.shengkaiclient.util.showAvatarPreviewDialog
import com.garmevik.shengkaiclient.util.showTextAreaDialog
import com.garmevik.shengkaiclient.util.teacherInfo
import com.garmevik.shengkaiclient.util.toast
import com.garmevik.shengkaiclient.util.updateLoadingText
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import java.util.Calendar

class UsersFragment : BaseFragment() {

    private lateinit var calendar_btn_next: Button
    private lateinit var buttonForSearchStudyRecord: Button
    private lateinit var searchBox: AppCompatEditText
    private lateinit var calendar_btn_prev: Button
    lateinit var editTextForDateStart: TextView
    lateinit var editTextForDateEnd: TextView
    /**
     * Offset of the first record requested, stepped by limit, which is the page size of 20.
     */
    private var skip = 0
    private var limit = 20
    /**
     * Cleared at the start of each load, then filled with the returned page.
     */
    private val currentList: ArrayList<MyUser> = arrayListOf()
    /**
     * Keyed by avatar URL. A missing or null entry means the bitmap is not loaded yet, so the cell
     * draws nothing and another lookup starts a new load.
     */
    val avatarCacheMap: MutableMap<String, Bitmap?> = mutableMapOf()

    /**
     * Search, paging, first display and remark saves all reload through message 4096.
     */
    val mHandler = Handler(Handler.Callback {
        if (it.what == 4096) {
            try {
                updateLoadingText(mContext, "加载中")
                loadTable()
            } catch (e: Exception) {
            }
            return@Callback true
        }
        return@Callback false
    })

    /**
     * Opens at today's date. The picker's month is zero-based and is not zero-padded, so month
     * index 2, day 5 yields "Y-3-5". Cancelling the dialog, whose cancel button is relabelled,
     * passes null, which callers show as empty text.
     */
    fun selectDate(callback: (string: String?) -> Unit) {
        val calendar = Calendar.getInstance()
        val datePickerDialog = DatePickerDialog.newInstance(
                { view, year, monthOfYear, dayOfMonth ->
                    callback.invoke("$year-${monthOfYear + 1}-$dayOfMonth")
                },
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH)
        )
        datePickerDialog.setCancelText("重置")
        datePickerDialog.setOnCancelListener {
            callback.invoke(null)
        }
        datePickerDialog.version = DatePickerDialog.Version.VERSION_2
        datePickerDialog.show(requireFragmentManager(), "DatePickerDialog")
    }

    lateinit var smartTable: SmartTable<MyUser>

    override fun initView(root: View) {
        editTextForDateStart = root.findViewById<TextView>(R.id.editTextForDateStart)
        editTextForDateStart.setOnClickListener {
            selectDate {
                editTextForDateStart.text = it ?: ""
            }
        }
        editTextForDateEnd = root.findViewById<TextView>(R.id.editTextForDateEnd)
        editTextForDateEnd.setOnClickListener {
            selectDate {
                editTextForDateEnd.text = it ?: ""
            }
        }
        buttonForSearchStudyRecord = root.findViewById<Button>(R.id.buttonForSearchStudyRecord)
        calendar_btn_next = root.findViewById<Button>(R.id.calendar_btn_next)
        calendar_btn_prev = root.findViewById<Button>(R.id.calendar_btn_prev)
        searchBox = root.findViewById<AppCompatEditText>(R.id.editTextForSearchMobile)
        buttonForSearchStudyRecord.setOnClickListener {
            val startDate = editTextForDateStart.text.trim()
            val endDate = editTextForDateEnd.text.trim()
            // Accepts both dates or neither. A new search restarts from the first page.
            if ((startDate.isNotEmpty() && endDate.isEmpty()) || (startDate.isEmpty() && endDate.isNotEmpty())) {
                toast("开始日期和结束日期需要同时填写！")
                return@setOnClickListener
            }
            skip = 0
            mHandler.sendEmptyMessageDelayed(4096, 300)
        }

        smartTable = root.findViewById<SmartTable<MyUser>>(R.id.smartTable)
        loadDefaultConfig(smartTable, mContext)
        mHandler.sendEmptyMessageDelayed(4096, 300)
        initPagerController()
    }

    /**
     * Previous at offset 0 disables itself and reloads page 0; otherwise it steps back one page.
     * Next always advances, and the load callback undoes the step if the page is empty.
     */
    private fun initPagerController() {
        calendar_btn_prev.setOnClickListener {
            if (skip <= 0) {
                skip = 0
                it.isEnabled = false
            } else {
                skip -= limit
            }
            mHandler.sendEmptyMessageDelayed(4096, 300)
        }
        calendar_btn_next.setOnClickListener {
            skip += limit
            mHandler.sendEmptyMessageDelayed(4096, 300)
        }
    }

    /**
     * Each Column's second argument names the MyUser field the column displays. Click handlers
     * index userList by row position, so it must be the same list the table shows.
     */
    private fun loadUserListToTable(userList: List<MyUser>) {
        // The avatar cell is 25 dp square.
        val avatarSize = DensityUtils.dp2px(25)

        // The platform value "Wechat" is shown as 微信, and other values are shown unchanged.
        val fieldPlatform = Column<String>("注册平台", "SPlatform").also {
            it.format = object : IFormat<String> {
                override fun format(s: String?): String? {
                    return if (s == "Wechat") {
                        "微信"
                    } else s
                }
            }
        }
        // Returns the cached bitmap, or null while Glide fetches a center-cropped copy. When the
        // fetch completes, the bitmap is stored and the table redraws, which calls this again and
        // finds it.
        val fieldAvatar = Column<String>("头像", "SAvatar", object : BitmapDrawFormat<String>(avatarSize, avatarSize) {
            override fun getBitmap(url: String?, value: String?, position: Int): Bitmap? {
                if (avatarCacheMap[url] == null) {
                    Glide.with(mContext).asBitmap().load(url).apply(RequestOptions.bitmapTransform(CenterCrop())).into(object : SimpleTarget<Bitmap>() {
                        override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                            avatarCacheMap[url.toString()] = resource
                            smartTable.invalidate()
                        }
                    })
                }
                return avatarCacheMap[url]
            }
        }).also {
            it.setOnColumnItemClickListener { column, avatarUrl, value, position ->
                showAvatarPreviewDialog(mContext, avatarUrl)
            }
        }
        val fieldNickName = Column<String>("用户名", "SName")
        val fieldMobile = Column<String>("手机号码", "Mobile")
        val fieldDate = Column<String>("学习日期", "Date")
        val fieldCCat = Column<String>("课程目录", "CCat")
        // Tapping a course name opens CourseDetailActivity with that row's CId under the key "ID".
        val fieldCName = Column<String>("学习课程", "CName").also {
            it.setOnColumnItemClickListener { column, value, extra, position ->
                val user = userList[position]
                val id = user.CId
                val bundle = Bundle()
                bundle.putString("ID", id)
                val i = Intent(mContext, CourseDetailActivity::class.java)
                i.putExtras(bundle)
                mContext.startActivity(i)
            }
        }
        val fieldStudyTimes = Column<String>("学习次数", "Times")
        val fieldDuration = Column<String>("学习时长", "Duration")
        val fieldVideoDuration = Column<String>("视频长度", "VDuration")
        val fieldRegTime = Column<String>("注册时间", "SRegTime")
        // Edits the row's remark, limited to 50 characters. The save request goes out, a toast
        // confirms, and the table reloads 300 ms later.
        val fieldSRemark = Column<String>("备注", "Remark").also {
            it.setOnColumnItemClickListener { column, value, extra, position ->
                val loginUser = userList[position]
                showTextAreaDialog(mContext, "备注", loginUser.Remark, inputMaxLength = 50) { dialog, inputText ->
                    apiSaveStudentRemark(teacherInfo.id!!, userList[position].SId, inputText)
                    toast("修改备注成功")
                    mHandler.sendMessageDelayed(mHandler.obtainMessage(4096, 2), 300)
                }
            }
        }

        val tableData = TableData("用户学习记录",
                userList,
                fieldPlatform,
                fieldAvatar,
                fieldNickName,
                fieldMobile,
                fieldDate,
                fieldCCat,
                fieldCName,
                fieldStudyTimes,
                fieldDuration,
                fieldVideoDuration,
                fieldRegTime,
                fieldSRemark
        )
        smartTable.tableData = tableData
    }

    /**
     * Synchronized on the fragment, so two loads cannot be inside this body at once.
     */
    @Synchronized
    private fun loadTable() {
        try {
            currentList.clear()
            val startDate = editTextForDateStart.text.trim().toString()
            val endDate = editTextForDateEnd.text.trim().toString()
            val searchBoxText = searchBox.text?.trim().toString()
            // A null teacher id throws here and is caught below, so no request is sent.
            val id = teacherInfo.id!!
            apiGetStudentStudyRecord(id, startDate, endDate,
                    searchBoxText, skip, limit, callback = { userList, error ->
                if (userList.isEmpty()) {
                    if (skip > 0) {
                        skip -= limit
                        calendar_btn_prev.isEnabled = true
                    }
                    calendar_btn_next.isEnabled = false
                } else {
                    if (skip > 0) {
                        calendar_btn_prev.isEnabled = true
                    }
                    calendar_btn_next.isEnabled = true
                }
                currentList.addAll(userList)
                loadUserListToTable(currentList)
                hideLoadingDialog()
            })
        } catch (exception: Exception) {
            exception.printStackTrace()
        } catch (error: Error) {
            error.printStackTrace()
        }
    }

    override fun setRootView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_users, null)
    }
}
