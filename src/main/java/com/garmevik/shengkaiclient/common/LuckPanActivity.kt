/*
 * Runs a prize wheel for one course. onCreate reads courseId from the intent, loads the options
 * with apiGetLotteryOptions, and fills luckpanTexts and the wheel labels in the same order.
 * rotation starts a spin, and LuckPanLayout then reports the landing index to endAnimation.
 * endAnimation looks up that option and posts its Score with the courseId through
 * apiPostLotteryResult. isTodayValid allows one spin per activity instance, because it is cleared
 * as soon as a result is shown.
 */
package com.garmevik.shengkaiclient.common

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.garmevik.shengkaiclient.R
import com.garmevik.shengkaiclient.model.LotteryOption
import com.garmevik.shengkaiclient.util.alert
import com.garmevik.shengkaiclient.util.apiGetLotteryOptions
import com.garmevik.shengkaiclient.util.apiPostLotteryResult
import com.garmevik.shengkaiclient.util.hideLoadingDialog
import com.garmevik.shengkaiclient.util.showLoadingDialog
import com.garmevik.shengkaiclient.util.toast
import com.garmevik.shengkaiclient.view.LuckPanLayout
import kotlinx.android.synthetic.main.activity_luck_pan.*

class LuckPanActivity : AppCompatActivity(), LuckPanLayout.AnimationEndListener {

    private lateinit var courseId: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_luck_pan)
        // A missing extra shows a toast, finishes the activity and returns, so no loading dialog
        // or request is started.
        courseId = intent.getStringExtra("courseId") ?: run {
            toast("参数[courseId]传递错误")
            finish()
            return
        }

        showLoadingDialog(this, "正在加载配置...")

        if (isTodayValid) {
            apiGetLotteryOptions { result, error ->
                hideLoadingDialog()
                if (error != null || result == null) {
                    toast("获取抽奖配置选项失败！")
                    finish()
                    return@apiGetLotteryOptions
                }
                luckpanTexts.clear()
                luckpanTexts.addAll(result)
                luckpan_layout.setAnimationEndListener(this)
                // Titles are passed in list order, so the index later given to endAnimation points
                // at the matching element of luckpanTexts.
                rotatePan.setStr(*luckpanTexts.map { it.Title }.toTypedArray())
            }
        }
    }

    private val luckpanTexts = ArrayList<LotteryOption>()

    private var isTodayValid = true

    // Takes a View so it can serve directly as a click handler; once isTodayValid is false it only
    // shows the no-attempts text.
    fun rotation(view: View) {
        if (!isTodayValid) {
            textViewForLotteryResult.text = "无抽奖次数"
            textViewForLotteryResult.visibility = View.VISIBLE
            return
        }
        textViewForLotteryResult.text = "正在抽奖..."
        textViewForLotteryResult.visibility = View.VISIBLE
        luckpan_layout.rotate(-1, 100)
    }

    override fun endAnimation(position: Int) {
        val option = luckpanTexts[position]
        textViewForLotteryResult.text = "恭喜您抽中${option.Title}"
        textViewForLotteryResult.visibility = View.VISIBLE
        // Cleared before the submission, so a second spin is refused even if the post fails.
        isTodayValid = false
        // api
        apiPostLotteryResult(
            courseId = courseId,
            score = option.Score
        ) { result, error ->
            if (error == null && result != null) {
                isTodayValid = false
                toast("抽奖结果提交成功！")
            } else {
                alert(error?.message ?: "提交抽奖结果出错！")
            }
        }
    }
}
