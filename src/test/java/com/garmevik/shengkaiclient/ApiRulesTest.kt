package com.garmevik.shengkaiclient

import com.garmevik.shengkaiclient.entity.UserInfoEntity
import com.garmevik.shengkaiclient.model.LoginResponse
import com.garmevik.shengkaiclient.model.LotteryOption
import com.garmevik.shengkaiclient.model.MyUser
import com.garmevik.shengkaiclient.model.RestResultResponse
import com.garmevik.shengkaiclient.util.apiCreateShare
import com.garmevik.shengkaiclient.util.apiGetLotteryOptions
import com.garmevik.shengkaiclient.util.apiGetStudentInfo
import com.garmevik.shengkaiclient.util.apiGetStudentStudyRecord
import com.garmevik.shengkaiclient.util.apiGetTeacherInfo
import com.garmevik.shengkaiclient.util.apiLogin
import com.garmevik.shengkaiclient.util.apiPostLotteryResult
import com.garmevik.shengkaiclient.util.apiRegisterStudent
import com.garmevik.shengkaiclient.util.saveLoginToken
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** How the API functions turn {ret, msg, data} replies and HTTP errors into (result, error). */
class ApiRulesTest : AppTest() {

    private fun <A> call(api: ((A?, Exception?) -> Unit) -> Unit): Pair<A?, Exception?> {
        var reply: Pair<A?, Exception?>? = null
        api { a, e -> reply = a to e }
        waitFor("reply") { reply != null }
        return reply!!
    }

    @Test
    fun retAndErrorsBecomeResultsOrExceptions() {
        val login = call<LoginResponse> { apiLogin("13900000002", "sk123456", it) }.first!!
        saveLoginToken(MainApplication.context, login)
        // toRestResultResponse: an object in data; ret false leaves data null with the server's msg
        assertEquals("小红", call<UserInfoEntity> { apiGetStudentInfo(it) }.first!!.name)
        val wrongCode = call<RestResultResponse<LoginResponse>> { apiRegisterStudent("13900000003", "000000", it) }.first!!
        assertEquals(Triple(false, "验证码错误或已过期！", null), Triple(wrongCode.ret, wrongCode.msg, wrongCode.data))
        // toRestResultResponseList: a list in data; ret false becomes an exception with msg
        val options = call<List<LotteryOption>> { apiGetLotteryOptions(it) }.first!!
        assertEquals("一等奖" to 100, options[0].Title to options[0].Score)
        val again = call<List<LotteryOption>> { apiPostLotteryResult("k-1", 100, it) }
        assertEquals(null to "您已经参与过本课程的抽奖了！", again.first to again.second?.message)
        // toRestResultResponseString: a string in data; ret false becomes an exception with msg
        assertTrue(call<String> { apiCreateShare("k-1", null, it) }.first!!.contains("scid=k-1"))
        assertEquals("这个视频暂未审核通过，请等待管理员审核后再分享！", call<String> { apiCreateShare("k-4", null, it) }.second?.message)
        // an HTTP error's body becomes the exception's message; the record list stays a list
        val notTeacher = call<UserInfoEntity> { apiGetTeacherInfo(it) }
        assertEquals(null to "仅限老师使用！", notTeacher.first to notTeacher.second?.message)
        val records = call<List<MyUser>> { cb -> apiGetStudentStudyRecord("t-wang") { l, e -> cb(l, e) } }
        assertEquals(emptyList<Any>() to "仅限老师使用！", records.first to records.second?.message)
    }
}
