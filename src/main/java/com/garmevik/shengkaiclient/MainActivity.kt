/*
 * Shows the launch screen with teacher and student login entries and, one second after creation,
 * checks for a newer app version. onCreate posts a delayed message to mHandler, whose callback
 * shows a status label and calls apiCheckUpdate. Depending on the reply, the callback either fades
 * the label out or offers the download link through a confirm dialog. The isPaused flag, set in
 * onPause, keeps a late reply from opening that dialog on a screen the user has already left.
 */
package com.garmevik.shengkaiclient

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.garmevik.shengkaiclient.student.StudentLoginActivity
import com.garmevik.shengkaiclient.teacher.TeacherLoginActivity
import com.garmevik.shengkaiclient.util.StatusBarUtils
import com.garmevik.shengkaiclient.util.apiCheckUpdate
import com.garmevik.shengkaiclient.util.confirm
import com.garmevik.shengkaiclient.util.fadeOut
import com.garmevik.shengkaiclient.util.openUrl
import kotlinx.android.synthetic.main.activity_main.*

private const val MSG_START_CHECK_UPDATE: Int = 0x1000

class MainActivity : AppCompatActivity() {

    /**
     * Created while the activity is constructed on the main thread, so messages are handled there;
     * the callback returns true only for MSG_START_CHECK_UPDATE and leaves any other code to
     * default handling.
     */
    private val mHandler = Handler(Handler.Callback {
        when (it.what) {
            MSG_START_CHECK_UPDATE -> {
                checkUpdateStatus.visibility = View.VISIBLE
                apiCheckUpdate { result, error ->
                    if (null == error && null != result) {
                        // Once the activity is destroyed, finishing or has been paused, no dialog
                        // is shown, but the label is still faded out.
                        if (!isDestroyed && !isFinishing && !isPaused) {
                            val downloadUrl = result.data
                            // A null or empty data field is treated as "no newer version"; a
                            // non-empty value is used directly as the URL to open.
                            if (null == downloadUrl || downloadUrl.isEmpty()) {
                                checkUpdateStatus.text = "已是最新版"
                                checkUpdateStatus.fadeOut()
                            } else {
                                checkUpdateStatus.fadeOut()
                                confirm(this, "检测到新版本，是否下载？", "建议更新新版本") {
                                    openUrl(downloadUrl)
                                }
                            }
                        } else {
                            checkUpdateStatus.fadeOut()
                        }
                    } else {
                        checkUpdateStatus.text = "检查更新失败"
                        checkUpdateStatus.fadeOut()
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
        StatusBarUtils.translucent(this)
        setContentView(R.layout.activity_main)

        // Runs the update check 1000 ms after creation rather than inline.
        mHandler.sendEmptyMessageDelayed(MSG_START_CHECK_UPDATE, 1000)

        actionTeacherLogin.setOnClickListener {
            startActivity(Intent(this, TeacherLoginActivity::class.java))
        }
        actionStudentLogin.setOnClickListener {
            startActivity(Intent(this, StudentLoginActivity::class.java))
        }
    }

    private var isPaused = false

    override fun onPause() {
        isPaused = true
        super.onPause()
    }

}
