/*
 * Shows one course's detail screen: the activity reads a course ID from its launching intent and
 * posts it to its own handler. The handler calls apiGetCourseDetail and either renders the result
 * or closes the screen with a toast. Rendering fills the text views, sets up the JzvdStd player
 * and wires the share and lottery buttons to the loaded detail. The player gets the first chance
 * at back presses and is released on pause.
 */
package com.garmevik.shengkaiclient.student

import android.content.Intent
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
import com.garmevik.shengkaiclient.common.LuckPanActivity
import com.garmevik.shengkaiclient.model.CourseDetailResponse
import com.garmevik.shengkaiclient.util.WechatShareUtil
import com.garmevik.shengkaiclient.util.getTeacherInfo
import com.garmevik.shengkaiclient.util.load
import com.garmevik.shengkaiclient.util.toast
import com.garmevik.shengkaiclient.util.apiCreateShare
import com.garmevik.shengkaiclient.util.apiGetCourseDetail

private const val MSG_LOAD_COURSE_DETAIL = 4096

class StudentCourseDetailActivity : AppCompatActivity() {
    private val mHandler = Handler(Handler.Callback {
        when (it.what) {
            // The course ID travels in the message's obj, so anything posted with this code must
            // carry a String.
            MSG_LOAD_COURSE_DETAIL -> apiGetCourseDetail(courseId = it.obj as String) { courseDetail, error ->
                if (error != null || courseDetail == null) {
                    finishAndToast(error?.message ?: "加载课程详情失败")
                } else {
                    renderCourseDetail(courseDetail)
                }
            }
            else -> return@Callback false
        }
        return@Callback true
    })

    fun finishAndToast(msg: String? = null) {
        if (msg != null) {
            toast(msg)
        }
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_student_course_detail)
        findViewById<ImageView>(R.id.actionBackToMain).setOnClickListener { finishAndToast() }
        // A missing "ID" extra finishes the activity and returns before any load is queued.
        val courseId = intent.getStringExtra("ID") ?: let {
            finishAndToast("参数【ID】传递错误！")
            return
        }

        // Loading is queued on the handler rather than called directly, so it runs after onCreate
        // has returned.
        mHandler.obtainMessage(MSG_LOAD_COURSE_DETAIL, courseId).sendToTarget()
    }

    fun renderCourseDetail(courseDetail: CourseDetailResponse) {
        val target = courseDetail.CourseDetail
        findViewById<TextView>(R.id.textViewForCourseTitle).text = target.Title
        findViewById<TextView>(R.id.textViewForKnowledgePoints).text = "知识点：\n" + target.KnowledgePoints
        // The honor and notice come from getTeacherInfo(), while the displayed teacher name comes
        // from the course detail.
        val teacher = getTeacherInfo()
        findViewById<TextView>(R.id.textViewForTeacherName).text = "讲课老师：${target.TeacherName}"
        findViewById<TextView>(R.id.textViewForTeacherHoner).text = teacher.personalHonor
        // The notice view keeps its layout visibility unless the notice is switched on and has
        // text.
        if (teacher.isNoticeOpen == true && !teacher.personalNotice.isNullOrEmpty()) {
            findViewById<TextView>(R.id.textViewForPersonalNotice).visibility = View.VISIBLE
            findViewById<TextView>(R.id.textViewForPersonalNotice).text = teacher.personalNotice
        }
        findViewById<JzvdStd>(R.id.videoForTeacherCourse).setUp(target.VideoUrl, target.Title)
        load(findViewById<JzvdStd>(R.id.videoForTeacherCourse).posterImageView, target.VideoPoster)
        findViewById<Button>(R.id.buttonForCourseViewTimes).text = "播放${courseDetail.Stat.ViewTimes}次"

        findViewById<Button>(R.id.buttonForShareCourse).setOnClickListener {
            // The button stays disabled while the share request is pending, and both outcomes
            // re-enable it and restore its label.
            findViewById<Button>(R.id.buttonForShareCourse).isEnabled = false
            findViewById<Button>(R.id.buttonForShareCourse).text = "正在分享..."
            apiCreateShare(courseId = courseDetail.CourseDetail.ID) { shareText, error ->
                findViewById<Button>(R.id.buttonForShareCourse).isEnabled = true
                findViewById<Button>(R.id.buttonForShareCourse).text = "分享课程"
                if (error != null || shareText == null) {
                    toast("创建分享失败，服务器发生异常！")
                } else {
                    // For a course titled "A" and a share text "B", the message reads 我分享了一门课程【A】。
                    // followed by a newline and B.
                    val txt = "我分享了一门课程【${target.Title}】。\n${shareText}"
                    WechatShareUtil.share(context = this, txt = txt)
                }
            }
        }
        findViewById<Button>(R.id.courseLottery).setOnClickListener {
            val bundle = Bundle()
            // The lottery screen reads the course ID under "courseId", not the "ID" key this
            // activity uses.
            bundle.putString("courseId",target.ID)
            val intent = Intent(this,LuckPanActivity::class.java)
            intent.putExtras(bundle)
            startActivity(intent)
        }


    }

    override fun onBackPressed() {
        // When the player consumes the back press, the activity stays open.
        if (Jzvd.backPress()) {
            return
        }
        super.onBackPressed()
    }

    override fun onPause() {
        super.onPause()
        // Releasing every player on pause stops playback once the screen leaves the foreground.
        Jzvd.releaseAllVideos()
    }
}
