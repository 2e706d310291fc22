/*
 * Shows the teacher's info card and a pull-to-refresh list of course cards grouped by catalog.
 * Every list load goes through one handler message: view setup, the refresh gesture, onResume and
 * the course-uploaded broadcast each post MSG_LOAD_COURSE_LIST with a delay. The handler fetches
 * the list, saves it, replaces courseList and calls renderTeacherCourseList to rebuild the cards.
 * A receiver lives between onResume and onPause; it redraws the card on info changes and queues a
 * reload on uploads. onPause drops queued loads.
 */
package com.garmevik.shengkaiclient.teacher.ui.home

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.garmevik.shengkaiclient.Constants
import com.garmevik.shengkaiclient.R
import com.garmevik.shengkaiclient.entity.CourseCatalogEntity
import com.garmevik.shengkaiclient.teacher.ui.BaseFragment
import com.garmevik.shengkaiclient.util.DensityUtils
import com.garmevik.shengkaiclient.util.apiGetTeacherCourseList
import com.garmevik.shengkaiclient.util.getPhotoUrl
import com.garmevik.shengkaiclient.util.loadAvatar
import com.garmevik.shengkaiclient.util.saveCourseLists
import com.garmevik.shengkaiclient.util.toast
import com.garmevik.shengkaiclient.model.TeacherCourseMapResponse
import com.garmevik.shengkaiclient.view.TeacherCourseCardView

/**
 * The only message code the handler handles. Any other code is reported as unhandled.
 */
internal const val MSG_LOAD_COURSE_LIST = 0x1000

class HomeFragment : BaseFragment() {
    private lateinit var rootView: View
    private lateinit var courseListView: LinearLayout

    /**
     * 课程列表数据集
     */
    var courseList: MutableList<TeacherCourseMapResponse> = mutableListOf()

    /**
     * 下拉刷新
     */
    lateinit var swipeRefreshLayout: SwipeRefreshLayout
    /**
     * The info-changed action redraws only the avatar and the name. The counts stay as
     * initTeacherCard drew them.
     */
    private val mTeacherAvatarChangedBroadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                Constants.BROADCAST_ACTION_TEACHER_INFO_CHANGED -> {
                    // Reads the shared value directly, not the lazily cached teacherInfo property,
                    // so it gets the value current at broadcast time.
                    val info = com.garmevik.shengkaiclient.util.teacherInfo
                    rootView.findViewById<ImageView>(R.id.teacherImageView).loadAvatar(info.getPhotoUrl())
                    rootView.findViewById<TextView>(R.id.textViewForTeacherName).text = info.name
                }
                Constants.BROADCAST_ACTION_COURSE_UPLOADED -> {
                    mHandler.sendEmptyMessageDelayed(MSG_LOAD_COURSE_LIST, 300)
                }
            }
        }
    }

    override fun setRootView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflated with a null parent, so the XML root's layout params are not resolved against
        // the container.
        return inflater.inflate(R.layout.fragment_home, null)
    }

    /**
     * A new view is made on each call, because a view can have only one parent and the list is
     * cleared before each render.
     */
    private fun createEmptyView(): View {
        return ImageView(mContext).apply {
            setImageResource(R.mipmap.icon_no_data)
            // 250dp wide, with a 50dp top margin, centred horizontally.
            layoutParams = LinearLayout.LayoutParams(DensityUtils.dp2px(250), LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                setMargins(0, DensityUtils.dp2px(50), 0, 0)
                gravity = Gravity.CENTER_HORIZONTAL
            }
        }
    }

    /**
     * Bound to the looper of the thread that constructs the fragment. Delayed posts of the same
     * code can queue up, and each one runs its own request.
     */
    private val mHandler: Handler = Handler(Handler.Callback { msg ->
        when (msg.what) {
            MSG_LOAD_COURSE_LIST -> {
                // The spinner is turned on before the request; renderTeacherCourseList turns it
                // off, or the missing-id exit below.
                swipeRefreshLayout.isRefreshing = true
                // With no teacher id, no request is made. The spinner stops and the message counts
                // as handled.
                if (teacherInfo.id == null) {
                    swipeRefreshLayout.isRefreshing = false
                    return@Callback true
                }
                teacherInfo.id?.let {
                    // On an error or a null list, a toast is shown and the old courseList is
                    // rendered unchanged, which stops the spinner. On success, the list is saved,
                    // and clear plus addAll refill the same list object.
                    apiGetTeacherCourseList(it) { courseLists, e ->
                        if (null != e || null == courseLists) {
                            toast("获取课程列表失败，请下拉刷新再试一次！")
                            renderTeacherCourseList()
                        } else {
                            saveCourseLists(mContext, courseLists)
                            this@HomeFragment.courseList.clear()
                            this@HomeFragment.courseList.addAll(courseLists)
                            renderTeacherCourseList()
                        }
                    }
                }
            }
            else -> { return@Callback false }
        }
        true
    })//end of Handler.Callback

    override fun initView(root: View) {
        rootView = root
        courseListView = root.findViewById(R.id.courseListView)
        // The placeholder stays until the first load renders.
        courseListView.addView(createEmptyView())

        initTeacherCard(root)

        swipeRefreshLayout = root.findViewById(R.id.swipeRefreshLayout)
        swipeRefreshLayout.setOnRefreshListener {
            mHandler.sendEmptyMessageDelayed(MSG_LOAD_COURSE_LIST, 100)
        }
        // First load after 1 second. onResume also posts one at 300 ms, so both run unless the
        // fragment is paused first.
        mHandler.sendEmptyMessageDelayed(MSG_LOAD_COURSE_LIST, 1000)
    }

    private fun initTeacherCard(rootView: View) {
        //初始化老师信息卡片
        rootView.findViewById<ImageView>(R.id.teacherImageView).loadAvatar(teacherInfo.getPhotoUrl())
        rootView.findViewById<TextView>(R.id.textViewForTeacherName).text = teacherInfo.name
        // Counts come from teacherInfo as cached at view setup.
        rootView.findViewById<TextView>(R.id.textViewForCourseCount).text = "课程：${teacherInfo.courseCount}篇"
        rootView.findViewById<TextView>(R.id.textViewForViewTimes).text = "观看次数：${teacherInfo.courseViewTimes}"
        rootView.findViewById<TextView>(R.id.textViewForAppUsers).text = "APP：${teacherInfo.appUser}人"
        rootView.findViewById<TextView>(R.id.textViewForWechatUsers).text = "微信：${teacherInfo.wechatUser}人"
    }

    /**
     * Builds one TeacherCourseCardView per catalog, in courseList order. Each card gets the
     * catalog id, the catalog name and a mutable copy of that catalog's courses.
     */
    fun renderTeacherCourseList() {
        // An empty list shows the placeholder again in place of earlier cards.
        courseListView.removeAllViews()
        if (courseList.isEmpty()) courseListView.addView(createEmptyView())
        else {
            this@HomeFragment.courseList.forEach {
                courseListView.addView(TeacherCourseCardView(mContext).apply {
                    courseCatalogResponse = CourseCatalogEntity().apply {
                        id = it.CatalogID
                        name = it.CatalogName
                    }
                    courseList = it.Courses.toMutableList()
                })
            }
        }
        // Always runs, so the spinner stops.
        swipeRefreshLayout.isRefreshing = false
    }

    override fun onResume() {
        super.onResume()
        val intentFilter = IntentFilter()
        intentFilter.addAction(Constants.BROADCAST_ACTION_TEACHER_INFO_CHANGED)
        intentFilter.addAction(Constants.BROADCAST_ACTION_COURSE_UPLOADED)
        // If the fragment has no context, the receiver is not registered, and onPause skips
        // unregistering in the same case.
        context?.registerReceiver(mTeacherAvatarChangedBroadcastReceiver, intentFilter)
        // The list reloads on every resume.
        mHandler.sendEmptyMessageDelayed(MSG_LOAD_COURSE_LIST, 300)
    }

    override fun onPause() {
        super.onPause()
        // onResume queues a fresh load, so loads still pending are dropped here.
        mHandler.removeMessages(MSG_LOAD_COURSE_LIST)
        // Mirrors the registration in onResume, so broadcasts are received only while resumed.
        context?.unregisterReceiver(mTeacherAvatarChangedBroadcastReceiver)
    }
}
