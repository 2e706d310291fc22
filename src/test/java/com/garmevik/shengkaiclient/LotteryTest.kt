/*
 * Tests the lottery wheel reached from a student's course detail. wheel() opens it and waits for
 * six options; spin() presses start, checks the in-progress text, idles through the spin and
 * returns the result. One test checks that a win is posted and that a second press is refused
 * locally; the other uses a student the server rejects.
 */
package com.garmevik.shengkaiclient

import com.garmevik.shengkaiclient.common.LuckPanActivity
import com.garmevik.shengkaiclient.view.RotatePan
import org.junit.Assert.assertEquals
import org.junit.Test

class LotteryTest : StudentAppTest() {

    private fun wheel(mobile: String): LuckPanActivity {
        openCourse("10以内的加法", mobile).click(R.id.courseLottery)
        val pan = opened<LuckPanActivity>()
        waitFor("options on the wheel") { pan.findViewById<RotatePan>(R.id.rotatePan).count == 6 }
        return pan
    }

    private fun LuckPanActivity.spin(): String {
        click(R.id.buttonForStart)
        assertEquals("正在抽奖...", text(R.id.textViewForLotteryResult))
        // Four idle seconds cover the spin before the result text is read.
        idle(4)
        return text(R.id.textViewForLotteryResult)
    }

    @Test
    fun spinShowsResultPostsItAndRefusesSecondSpin() {
        val pan = wheel("13900000001")
        val won = pan.spin().removePrefix("恭喜您抽中")
        assertEquals(1, serverRows("lotteryOptions").count { it.getString("Title") == won })
        waitFor("posted") { toastText() == "抽奖结果提交成功！" }
        val results = serverRows("lotteryResults")
        // One row already on the server plus this spin makes two, so results[1] is the new one.
        assertEquals(2, results.size)
        val mine = results[1]
        assertEquals("s-1 k-1 $won", "${mine.getString("StudentID")} ${mine.getString("CourseID")} ${mine.getString("Title")}")

        pan.click(R.id.buttonForStart)
        idle(4)
        assertEquals("无抽奖次数", pan.text(R.id.textViewForLotteryResult))
        // The count is still two, so the refused second press never reached the server.
        assertEquals(2, serverRows("lotteryResults").size)
    }

    @Test
    fun courseAlreadySpunIsRefusedByServer() {
        val pan = wheel("13900000002")
        pan.spin()
        waitFor("refused") { dialogText() == "您已经参与过本课程的抽奖了！" }
        // The server's refusal adds no row.
        assertEquals(1, serverRows("lotteryResults").size)
    }
}
