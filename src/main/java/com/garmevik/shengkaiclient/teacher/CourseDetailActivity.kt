/*
 * Shows one course to the teacher who owns it. onCreate reads the course ID from the launching
 * intent and posts two messages to mHandler: one fetches the course detail, and one points the
 * comment list at the course. renderCourseDetail fills the page from the fetched response and from
 * the teacher info that getTeacherInfo returns. It also sets up the video player and wires the
 * delete and share buttons. The Jzvd player is released on pause and gets the first chance to
 * handle the back press.
 */
package com.garmevik.shengkaiclient.teacher

import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import cn.jzvd.Jzvd
import cn.jzvd.JzvdStd
import com.garmevik.shengkaiclient.R
import com.garmevik.shengkaiclient.model.CourseDetailResponse
import com.garmevik.shengkaiclient.util.WechatShareUtil
import com.garmevik.shengkaiclient.util.alert
import com.garmevik.shengkaiclient.util.apiDeleteCourse
import com.garmevik.shengkaiclient.util.apiGetCourseDetail
import com.garmevik.shengkaiclient.util.confirm
import com.garmevik.shengkaiclient.util.getPhotoUrl
import com.garmevik.shengkaiclient.util.getTeacherInfo
import com.garmevik.shengkaiclient.util.load
import com.garmevik.shengkaiclient.util.loadAvatar
import com.garmevik.shengkaiclient.util.toast
import com.garmevik.shengkaiclient.util.updateLoadingText
import com.garmevik.shengkaiclient.view.CourseCommentContainerView

/**
 * Message codes are only compared inside this activity's own handler, so reusing the same values
 * in another activity does not clash.
 */
private const val MSG_LOAD_COURSE_DETAIL = 0x01000
private const val MSG_LOAD_COURSE_COMMENT = 0x01001

class CourseDetailActivity : AppCompatActivity() {
    /**
     * Stops and releases every Jzvd player, so the video does not keep playing once this screen
     * leaves the foreground.
     */
    override fun onPause() {
        super.onPause()
        Jzvd.releaseAllVideos()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_course_detail)

        findViewById<ImageView>(R.id.actionBackToMain).setOnClickListener {
            finish()
        }

        // The course ID arrives as the "ID" string extra; without it there is nothing to load, so
        // the activity shows a toast and closes.
        val courseID = intent.getStringExtra("ID")

        if (courseID == null) {
            toast("参数【ID】传递错误！")
            finish()
            return
        }

        // Both loads are queued on the main-thread handler rather than run inline, so they start
        // only after onCreate has returned and the layout is in place.
        mHandler.obtainMessage(MSG_LOAD_COURSE_DETAIL, courseID).sendToTarget()
        mHandler.obtainMessage(MSG_LOAD_COURSE_COMMENT, courseID).sendToTarget()
    }

    /**
     * Handler callback. Returning true marks a message as handled; the comment branch has no
     * return of its own and ends at the final return false.
     */
    private val mHandler = Handler {
        when (it.what) {
            MSG_LOAD_COURSE_DETAIL -> {
                val courseID = it.obj as String
                // A failed or empty detail response is dropped with no message, so the page keeps
                // its layout defaults.
                apiGetCourseDetail(courseID) { courseDetailResponse, e ->
                    if (e != null || courseDetailResponse == null) {
                        return@apiGetCourseDetail
                    }

                    renderCourseDetail(courseDetailResponse)
                }
                return@Handler true
            }
            MSG_LOAD_COURSE_COMMENT -> {
                val courseID = it.obj as String
                val textViewForCourseEmptyReplyMessage = findViewById<TextView>(R.id.textViewForCourseEmptyReplyMessage)
                textViewForCourseEmptyReplyMessage.visibility = View.GONE
                findViewById<TextView>(R.id.textViewForCourseEmptyReplyMessage).text =
                    "留言正在加载..."

                val commentRecyclerView =
                    findViewById<CourseCommentContainerView>(R.id.commentRecyclerView)

                // The comment view loads the comments itself; the lambda runs only on failure and
                // shows the exception message in the empty-reply text view.
                commentRecyclerView.setCourseId(
                    courseId = courseID
                ) { e: Exception ->
                    val textViewForCourseEmptyReplyMessage =
                        findViewById<TextView>(R.id.textViewForCourseEmptyReplyMessage)
                    textViewForCourseEmptyReplyMessage.visibility = View.VISIBLE
                    textViewForCourseEmptyReplyMessage.text = e.message
                }
            }
        }

        return@Handler false
    }

    fun renderCourseDetail(courseDetailResponse: CourseDetailResponse) {
        val courseDetail = courseDetailResponse.CourseDetail
        // Teacher name, counts, avatar and notice come from getTeacherInfo, not from the course
        // response.
        val teacherInfo = getTeacherInfo()

        findViewById<TextView>(R.id.textViewForCourseTitle).text = courseDetail.Title

        // Only an empty string hides the catalog; a null Catalog fails the == 0 test and takes the
        // visible branch.
        if (courseDetailResponse.Catalog?.length == 0) {
            findViewById<TextView>(R.id.textViewForCatalog).visibility = View.GONE
        } else {
            findViewById<TextView>(R.id.textViewForCatalog).text = courseDetailResponse.Catalog
            findViewById<TextView>(R.id.textViewForCatalog).visibility = View.VISIBLE
        }
        findViewById<TextView>(R.id.textViewForKnowledgePoints).text = "知识点：\n${courseDetail.KnowledgePoints}"

        findViewById<TextView>(R.id.textViewForCourseCount).text =
            "课程：${teacherInfo.courseCount}篇  用户：${teacherInfo.wechatUser}人"

        findViewById<TextView>(R.id.textViewForTeacherName).text = teacherInfo.name
        findViewById<TextView>(R.id.textViewForTeacherHoner).text =
            "🏆个人荣誉：\n${teacherInfo.personalHonor}"
        findViewById<ImageView>(R.id.imageViewForTeacherAvatar).apply {
            loadAvatar(this, teacherInfo.getPhotoUrl())
        }

        // The notice view is changed only when the notice is switched on and has text; otherwise
        // it keeps whatever visibility the layout gives it.
        if (teacherInfo.isNoticeOpen == true && (teacherInfo.personalNotice ?: "").isNotEmpty()) {
            findViewById<TextView>(R.id.textViewForPersonalNotice).apply {
                visibility = View.VISIBLE
                text = "活动公告：\n${teacherInfo.personalNotice}"
            }
        }

        // Prefer the HLS stream when one is available
        if (courseDetail.VideoM3U8?.isNotEmpty() == true) {
            // A null or empty VideoM3U8 fails the == true test, so playback falls back to
            // VideoUrl.
            findViewById<JzvdStd>(R.id.videoForTeacherCourse).setUp(
                courseDetail.VideoM3U8,
                courseDetail.Title
            )
        } else {
            findViewById<JzvdStd>(R.id.videoForTeacherCourse).setUp(
                courseDetail.VideoUrl,
                courseDetail.Title
            )
        }

        findViewById<JzvdStd>(R.id.videoForTeacherCourse).posterImageView.load(
            courseDetail.VideoPoster
        )

        findViewById<Button>(R.id.buttonForCourseViewTimes).apply {
            text = "播放${courseDetailResponse.Stat.ViewTimes}次"
        }

        findViewById<Button>(R.id.buttonForDeleteCourse).apply {
            setOnClickListener {
                // Deletion runs only after the user accepts the confirmation dialog.
                this@CourseDetailActivity.confirm(
                    "删除确认",
                    "确认要删除本课程吗？\n删除后，和本课程相关的数据、留言等数据均被清空！"
                ) {
                    // On success the activity closes. On an exception or a null result it shows an
                    // error toast and stays open.
                    apiDeleteCourse(courseDetail.ID) { r, e ->
                        if (e != null || r == null) {
                            toast("删除课程，服务器发生异常！")
                        } else {
                            toast("删除课程成功！")
                            finish()
                        }
                    }
                }
            }
        }

        findViewById<Button>(R.id.buttonForShareCourse).apply {
            setOnClickListener {
                // Unaudited courses cannot be shared; the user gets an alert instead.
                if (!courseDetailResponse.CourseDetail.IsAudit) {
                    this@CourseDetailActivity.alert("这个视频暂未审核通过，请等待管理员审核后再分享！")
                } else {
                    // The loading text is set before the share call. The share URL is built from
                    // the course ID, and the course title is used as the share title.
                    updateLoadingText(this@CourseDetailActivity, "正在分享...")
                    val courseUrl = "http://courses.example/wechat/course/detail?scid=${courseDetailResponse.CourseDetail.ID}"
                    WechatShareUtil.share(
                        this@CourseDetailActivity,
                        courseUrl,
                        shareTitle = courseDetail.Title
                    )
                }
            }
        }
    }

    override fun onBackPressed() {
        // Jzvd.backPress returns true when the player uses the press itself, for example to leave
        // fullscreen; only otherwise does the activity handle back.
        if (Jzvd.backPress()) {
            return
        }
        super.onBackPressed()
    }
}
