/*
 * Wraps a single Volley request queue for form-encoded POSTs and file uploads, and builds on it a
 * set of API functions that turn JSON replies into model objects for a callback. A NetworkUtils
 * instance, normally obtained through getInstance, owns the queue. post is the core path; postJwt,
 * postJSONObject and uploadFile layer a bearer header or Gson parsing on top of it. Most api
 * functions send a POST through httpUtils.post with a Bearer header built from readLoginToken,
 * then unpack the reply with the toRestResultResponse helpers, which read an envelope of ret, msg
 * and data. A few of them also replace cached rows in USER_INFO_REPOSITORY or
 * COURSE_CATALOG_REPOSITORY before calling back, and every result arrives asynchronously after the
 * enqueueing call has returned.
 */
package com.garmevik.shengkaiclient.util

import android.content.Context
import android.util.Log
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.garmevik.shengkaiclient.MainApplication
import java.io.File
import com.garmevik.shengkaiclient.Constants
import com.garmevik.shengkaiclient.httpUtils
import com.garmevik.shengkaiclient.entity.COURSE_CATALOG_REPOSITORY
import com.garmevik.shengkaiclient.entity.CourseCatalogEntity
import com.garmevik.shengkaiclient.entity.USER_INFO_REPOSITORY
import com.garmevik.shengkaiclient.entity.UserInfoEntity
import com.garmevik.shengkaiclient.model.CommonResultResponse
import com.garmevik.shengkaiclient.model.CourseCommentResponse
import com.garmevik.shengkaiclient.model.CourseDetailResponse
import com.garmevik.shengkaiclient.model.CourseStatResponse
import com.garmevik.shengkaiclient.model.LoginResponse
import com.garmevik.shengkaiclient.model.LotteryOption
import com.garmevik.shengkaiclient.model.MyUser
import com.garmevik.shengkaiclient.model.RestResultResponse
import com.garmevik.shengkaiclient.model.SaveVideoResponse
import com.garmevik.shengkaiclient.model.TeacherCourseMapResponse
import com.garmevik.shengkaiclient.model.TeacherCourseResponse
import com.garmevik.shengkaiclient.model.UploadImageResponse
import com.garmevik.shengkaiclient.model.VODUploadAddressResponse
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Holds the request queue that every request sent through this object shares. getInstance keeps
 * one instance per process once it has been called.
 */
class NetworkUtils constructor(context: Context) {

    /**
     * The queue is created on first use from the application context, so holding this object does
     * not keep an Activity or another short-lived Context alive.
     */
    private val requestQueue: RequestQueue by lazy { Volley.newRequestQueue(context.applicationContext) }

    /**
     * Enqueues any Volley request and logs its method name and URL. Volley then runs the request
     * on its own worker threads and delivers the result through the request's listeners.
     */
    fun <T> addToRequestQueue(req: Request<T>) {
        requestQueue.add(req)
        // A method code that is missing from methodMap is logged as null instead of failing.
        Log.d(TAG, "[${methodMap[req.method]}] ${req.url}")
    }

    /**
     * Empties the response cache and cancels every queued or running request, because the filter
     * accepts each one. Volley does not deliver responses to the listeners of cancelled requests,
     * so callbacks passed to post for those requests never fire.
     */
    fun clearRequestQueue() {
        requestQueue.cache.clear()
        requestQueue.cancelAll { true }
    }

    /**
     * Sends a form POST with the given headers and reports to callback either the body text or an
     * error, never both. On failure, the server's error body replaces the Volley error when it is
     * present and non-empty. For example, a 401 whose body is "token expired" reaches callback as
     * VolleyError("token expired"), while a timeout with no response passes the original error
     * through.
     */
    fun post(
        url: String,
        headers: MutableMap<String, String> = mutableMapOf(),
        params: MutableMap<String, String> = mutableMapOf(),
        callback: (String?, VolleyError?) -> Unit
    ) {
        val stringRequest = object : StringRequest(
            Method.POST, url,
            Response.Listener<String> { response ->
                Log.d(TAG, "[$url] ->【$response】")
                callback.invoke(response, null)
            },
            Response.ErrorListener { error ->
                error.printStackTrace()
                // networkResponse is null when no HTTP response arrived at all, for example on a
                // timeout or a lost connection.
                val data = error.networkResponse?.data
                if (data != null) {
                    // The body is decoded with the platform default charset, which is UTF-8 on
                    // Android.
                    val msg = String(data)
                    if (msg.isNotEmpty()) {
                        Log.e(TAG, "[$url] -> $msg")
                        callback.invoke(null, VolleyError(msg))
                    } else {
                        Log.e(TAG, "[$url] -> ${error.message.toString()}")
                        callback.invoke(null, error)
                    }
                } else {
                    Log.e(TAG, "[$url] -> ${error.message.toString()}")
                    callback.invoke(null, error)
                }
            }
        ) {
            // Volley calls this while building the request. The map passed in is returned itself,
            // so entries the caller adds to headers before then are still sent.
            override fun getHeaders(): MutableMap<String, String> {
                headers.forEach {
                    // Keep the bearer token out of the log
                    val value = if (it.key.equals("Authorization", ignoreCase = true)) "***" else it.value
                    Log.d(TAG, "Headers[${it.key}]=[$value]")
                }
                return headers
            }

            // Volley form-encodes this map into the POST body, and an empty map sends an empty
            // body. Values are logged in full, unlike the masked Authorization header.
            override fun getParams(): MutableMap<String, String> {
                params.forEach {
                    Log.d(TAG, "Params[${it.key}]=[${it.value}]")
                }
                return params
            }
        }
        addToRequestQueue(stringRequest)
    }

    /**
     * Works like post, adding an Authorization header of Bearer plus whatever readLoginToken
     * returns for MainApplication.context. The token is read when this is called, so requests that
     * are already enqueued keep the token they were built with. A null body without an error
     * reaches callback as two nulls.
     */
    fun postJwt(
        url: String,
        params: MutableMap<String, String> = mutableMapOf(),
        callback: (String?, VolleyError?) -> Unit
    ) {
        post(
            url,
            headers = mutableMapOf("Authorization" to "Bearer ${readLoginToken(MainApplication.context)}"),
            params = params
        ) { it, error ->
            if (error != null || it == null) {
                callback.invoke(null, error)
            } else {
                callback.invoke(it, null)
            }
        }
    }

    /**
     * Works like postJwt, but parses a successful body into T with the shared Gson. The reified T
     * supplies T::class.java. For a generic T such as List<Foo>, only the raw List class reaches
     * Gson, so the elements come back as Gson's default maps rather than Foo.
     */
    inline fun <reified T> postJSONObject(
        url: String,
        params: MutableMap<String, String> = mutableMapOf(),
        noinline callback: (T?, VolleyError?) -> Unit
    ) {
        post(
            url,
            headers = mutableMapOf("Authorization" to "Bearer ${readLoginToken(MainApplication.context)}"),
            params = params
        ) { it, error ->
            if (error != null || it == null) {
                callback.invoke(null, error)
            } else {
                // Gson.fromJson throws on malformed text here, inside the Volley listener, and
                // callback is not reached in that case.
                callback.invoke(Gson.fromJson(it, T::class.java), null)
            }
        }
    }

    /**
     * Enqueues an ImageUploadRequest that sends file to url, and parses the response text into T
     * with the shared Gson. No headers are added here, and errors reach callback exactly as Volley
     * reported them.
     */
    inline fun <reified T> uploadFile(
        url: String,
        file: File,
        noinline callback: (T?, VolleyError?) -> Unit
    ) {
        val imageUploadRequest = ImageUploadRequest(
            url,
            file,
            Response.Listener {
                Log.d(TAG, "[$url] ->【$it】")
                callback.invoke(Gson.fromJson(it, T::class.java), null)
            },
            Response.ErrorListener {
                it.printStackTrace()
                callback.invoke(null, it)
            }
        )
        addToRequestQueue(imageUploadRequest)
    }

    companion object {
        /**
         * Maps Volley's Request.Method codes to names for logging only.
         */
        private val methodMap = mapOf(
            Request.Method.DEPRECATED_GET_OR_POST to "GET/POST",
            Request.Method.GET to "GET",
            Request.Method.POST to "POST",
            Request.Method.PUT to "PUT",
            Request.Method.DELETE to "DELETE",
            Request.Method.HEAD to "HEAD",
            Request.Method.OPTIONS to "OPTIONS",
            Request.Method.TRACE to "TRACE",
            Request.Method.PATCH to "PATCH"
        )

        /**
         * Volatile, so a thread that reads INSTANCE outside the lock sees a fully constructed
         * object.
         */
        @Volatile
        private var INSTANCE: NetworkUtils? = null

        /**
         * Uses double-checked locking. The unlocked read serves the common case, and the second
         * check inside synchronized stops two threads that both saw null from each creating an
         * instance. Only the first caller's context is used; contexts passed on later calls are
         * ignored.
         */
        fun getInstance(context: Context) =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: NetworkUtils(context).also { INSTANCE = it }
            }
    }

}

/**
 * This log tag is also used by the log lines inlined into callers of postJSONObject and
 * uploadFile.
 */
const val TAG = "NetworkUtils"

/**
 * The one JSON instance the requests and the API functions parse with.
 */
val Gson = com.google.gson.Gson()

/**
 * API：上传视频获取上传地址
 */
fun apiCreateUploadAddress(fileName: String, title: String, desc: String, size: Long = 0, callback: (VODUploadAddressResponse?, Exception?) -> Unit) {
    // size defaults to 0, which is sent as the string "0".
    val params = mutableMapOf<String, String>().apply {
        put("fileName", fileName)
        put("title", title)
        put("desc", desc)
        put("size", size.toString())
    }
    val loginToken = readLoginToken(MainApplication.context)
    // The callback runs only for a non-null parsed response or for an error. A null body with no
    // error, or a parse that yields null, produces no callback; the same pattern repeats in the
    // calls below that use it.
    httpUtils.post(Constants.API_VOD_CREATE_UPLOAD_ADDRESS, mutableMapOf("Authorization" to "Bearer $loginToken"), params) { json, e ->
        if (e == null && json != null) {
            val response = Gson.fromJson(json, VODUploadAddressResponse::class.java)
            if (response != null) {
                callback(response, null)
            }
        } else if (e != null) {
            callback(null, e)
        }
    }
}

/**
 * The caller's map is sent as the form body as given, with no keys added.
 */
fun apiSaveVideo(data: MutableMap<String, String>, callback: (SaveVideoResponse?, Exception?) -> Unit) {
    val loginToken = readLoginToken(MainApplication.context)
    httpUtils.post(Constants.API_SAVE_COURSE, mutableMapOf("Authorization" to "Bearer $loginToken"), data) { json, e ->
        if (e == null && json != null) {
            val response = Gson.fromJson(json, SaveVideoResponse::class.java)
            if (response != null) {
                callback(response, null)
            }
        } else if (e != null) {
            callback(null, e)
        }
    }
}

/**
 * API：登录
 */
fun apiLogin(mobile: String, password: String, callback: (LoginResponse?, Exception?) -> Unit) {
    // The mobile number is sent under the key account. A Bearer header is attached even here,
    // using whatever readLoginToken returns before login.
    val params = mutableMapOf<String, String>().apply {
        put("account", mobile)
        put("password", password)
    }
    val loginToken = readLoginToken(MainApplication.context)
    httpUtils.post(Constants.API_USER_LOGIN, mutableMapOf("Authorization" to "Bearer $loginToken"), params) { json, e ->
        if (e == null && json != null) {
            val response = Gson.fromJson(json, LoginResponse::class.java)
            if (response != null) {
                callback(response, null)
            }

        } else if (e != null) {
            callback(null, e)
        }
    }
}

/**
 * API：获取用户信息
 */
fun apiGetTeacherInfo(callback: (UserInfoEntity?, Exception?) -> Unit) {
    val params = mutableMapOf<String, String>()
    val loginToken = readLoginToken(MainApplication.context)
    httpUtils.post(Constants.API_GET_TEACHER_INFO, mutableMapOf("Authorization" to "Bearer $loginToken"), params) { json, e ->
        if (e == null && json != null) {
            // The whole body is parsed straight into TeacherInfoResponse rather than through the
            // ret/msg helpers.
            val response = Gson.fromJson(json, TeacherInfoResponse::class.java)
            if (response != null) {
                val teacher = response.toTeacherInfoEntity()
                USER_INFO_REPOSITORY.apply {
                    // Deletes before inserting, so the repository holds only the newest teacher
                    // row. The entity handed to callback is the same one that was stored.
                    deleteTeacherInfo()
                    insert(teacher)
                }
                callback(teacher, null)
            }
        } else if (e != null) {
            callback(null, e)
        }
    }
}

/**
 * API：获取用户信息
 */
fun apiGetStudentInfo(callback: (UserInfoEntity?, Exception?) -> Unit) {
    val params = mutableMapOf<String, String>()
    val loginToken = readLoginToken(MainApplication.context)
    httpUtils.post(Constants.API_GET_STUDENT_INFO, mutableMapOf("Authorization" to "Bearer $loginToken"), params) { json, e ->
        if (e == null && json != null) {
            // Unwraps the ret/msg envelope and parses the data object into UserInfoEntity. If data
            // is absent or is not an object, the result is null and the error branch below is
            // taken.
            val response = toRestResultResponse<UserInfoEntity>(json)
            if (response.ret && response.data != null) {
                // Stored like the teacher: only the latest student row is kept.
                USER_INFO_REPOSITORY.apply { deleteStudentInfo(); insert(response.data!!) }
                callback(response.data, null)
            } else {
                // Covers both a ret of false and a missing data object, passing the server's msg
                // as the exception text.
                callback(null, Exception(response.msg))
            }
        } else if (e != null) {
            callback(null, e)
        }
    }
}

/**
 * API：更新头像
 */
fun apiUploadAvatar(file: File, callback: (UploadImageResponse?, Exception?) -> Unit) {
    // Goes to the queue directly with ImageUploadRequest instead of post. The raw response body is
    // both logged and parsed, and a null parse result produces no callback.
    httpUtils.addToRequestQueue(ImageUploadRequest(Constants.API_UPLOAD_FILE, file, Response.Listener { s ->
        Log.d(TAG, "[${Constants.API_UPLOAD_FILE}] ->【$s】")
        Gson.fromJson(s, UploadImageResponse::class.java)?.let { response ->
            callback(response, null)
        }
    }, Response.ErrorListener { error ->
        error.printStackTrace()
        error?.let {
            it.printStackTrace()
            callback(null, error)
        }
    }))
}


/**
 * API：更新头像
 */
fun apiUpdateAvatar(photoId: String = "") {
    // There is no callback: the parsed reply is not used, and an error is only printed.
    val params = mutableMapOf<String, String>().apply { put("photoId", photoId) }
    val loginToken = readLoginToken(MainApplication.context)
    httpUtils.post(Constants.API_UPDATE_AVATAR, mutableMapOf("Authorization" to "Bearer $loginToken"), params) { json, e ->
        if (e == null && json != null) {
            Gson.fromJson(json, CommonResultResponse::class.java)
        } else if (e != null) {
            e.printStackTrace()
        }
    }
}

/**
 * API：修改名称或者密码
 *
 * @param name：新的用户名
 * @param password：新的密码
 */
fun apiUpdateNameAndPassword(name: String = "", password: String = "", callback: (CommonResultResponse?, Exception?) -> Unit) {
    // Both keys are always sent. A caller that changes only one of them sends the other as an
    // empty string by default.
    val params = mutableMapOf<String, String>().apply {
        put("userName", name)
        put("password", password)
    }
    val loginToken = readLoginToken(MainApplication.context)
    httpUtils.post(Constants.API_UPDATE_NAME_AND_PASSWORD, mutableMapOf("Authorization" to "Bearer $loginToken"), params) { json, e ->
        if (e == null && json != null) {
            val response = Gson.fromJson(json, CommonResultResponse::class.java)
            if (response != null) {
                callback(response, null)
            }
        } else if (e != null) {
            e.printStackTrace()
            callback(null, e)
        }
    }
}

/**
 * API：修改个性签名
 * @param honor：个性签名
 */
fun apiUpdatePersonalHoner(honor: String = "", callback: (CommonResultResponse?, Exception?) -> Unit) {
    val params = mutableMapOf<String, String>().apply {
        put("honor", honor)
    }
    val loginToken = readLoginToken(MainApplication.context)
    httpUtils.post(Constants.API_UPDATE_HONER, mutableMapOf("Authorization" to "Bearer $loginToken"), params) { json, e ->
        if (e == null && json != null) {
            val response = Gson.fromJson(json, CommonResultResponse::class.java)
            if (response != null) {
                callback(response, null)
            }
        } else if (e != null) {
            e.printStackTrace()
            callback(null, e)
        }
    }
}


/**
 * API：修改个人通知
 * @param notice：个人通知
 */
fun apiUpdatePersonalNotice(notice: String = "", callback: (CommonResultResponse?, Exception?) -> Unit) {
    val params = mutableMapOf<String, String>().apply {
        put("notice", notice)
    }
    val loginToken = readLoginToken(MainApplication.context)
    httpUtils.post(Constants.API_UPDATE_NOTICE, mutableMapOf("Authorization" to "Bearer $loginToken"), params) { json, e ->
        if (e == null && json != null) {
            val response = Gson.fromJson(json, CommonResultResponse::class.java)
            if (response != null) {
                callback(response, null)
            }
        } else if (e != null) {
            e.printStackTrace()
            callback(null, e)
        }
    }
}


/**
 * API：切换个人通知状态
 * @param noticeStatus：是否启用
 */
fun apiUpdatePersonalNoticeStatus(noticeStatus: Boolean, callback: (CommonResultResponse?, Exception?) -> Unit) {
    val params = mutableMapOf<String, String>().apply {
        // Sent as "true" or "false" via Boolean.toString.
        put("enabled", noticeStatus.toString())
    }
    val loginToken = readLoginToken(MainApplication.context)
    httpUtils.post(Constants.API_OPEN_OR_CLOSE_NOTICE, mutableMapOf("Authorization" to "Bearer $loginToken"), params) { json, e ->
        if (e == null && json != null) {
            val response = Gson.fromJson(json, CommonResultResponse::class.java)
            if (response != null) {
                callback(response, null)
            }
        } else if (e != null) {
            e.printStackTrace()
            callback(null, e)
        }
    }
}

/**
 * API：删除课程
 * @param courseId 课程ID
 */
fun apiDeleteCourse(courseId: String, callback: (CommonResultResponse?, Exception?) -> Unit) {
    val params = mutableMapOf<String, String>().apply {
        put("courseId", courseId)
    }
    val loginToken = readLoginToken(MainApplication.context)
    httpUtils.post(Constants.API_DELETE_COURSE, mutableMapOf("Authorization" to "Bearer $loginToken"), params) { json, e ->
        if (e == null && json != null) {
            val response = Gson.fromJson(json, CommonResultResponse::class.java)
            if (response != null) {
                callback(response, null)
            }
        } else if (e != null) {
            e.printStackTrace()
            callback(null, e)
        }
    }
}

/**
 * API：获取课程目录
 * @param parentId 父级ID，不传，则获取根目录
 * @param isFull 是否需要全路径目录，默认为false
 */
fun apiGetCourseCatalogs(parentId: String? = null, isFull: Boolean = false, callback: (List<CourseCatalogEntity>?, Exception?) -> Unit) {
    val params = mutableMapOf<String, String>().apply {
        // A null parentId is sent as an empty string, which the doc comment says selects the root.
        // full is sent as "true" or "false".
        put("parentId", parentId ?: "")
        put("full", isFull.toString().lowercase())
    }
    val loginToken = readLoginToken(MainApplication.context)
    httpUtils.post(Constants.API_COURSE_CATALOG_LIST, mutableMapOf("Authorization" to "Bearer $loginToken"), params) { json, e ->
        if (e == null && !json.isNullOrEmpty()) {
            // toRestResultResponseList always sets data to a list, so the mapping below runs even
            // when that list is empty.
            val response = toRestResultResponseList<CourseCatalogResponse>(json)
            if (!response.ret) {
                callback(null, Exception(response.msg))
                return@post
            }
            response.data?.map { it.toCourseCatalogEntity() }?.let { catalogs ->
                COURSE_CATALOG_REPOSITORY.apply {
                    // The whole catalog table is replaced, not merged: deleteAll runs before
                    // insert. An empty reply leaves the repository empty and hands back an empty
                    // list, and loading one subtree by parentId also removes previously stored
                    // catalogs.
                    deleteAll()
                    insert(catalogs)
                }
                callback(catalogs, null)
            }
            return@post
        } else if (e != null) {
            e.printStackTrace()
        }
        // Reached on a Volley error or on an empty body; in the latter case e is null.
        callback(null, e)
    }
}

/**
 * API：获取老师课程目录以及课程
 * @param teacherId 老师ID
 */
fun apiGetTeacherCourseList(teacherId: String, callback: (List<TeacherCourseMapResponse>?, Exception?) -> Unit) {
    val params = mutableMapOf<String, String>().apply {
        put("TeacherId", teacherId)
    }
    val loginToken = readLoginToken(MainApplication.context)
    httpUtils.post(Constants.API_GET_TEACHER_COURSE_LIST, mutableMapOf("Authorization" to "Bearer $loginToken"), params) { json, e ->
        if (e == null && json != null) {
            // Parsing into the raw RestResultResponse class leaves each data element as Gson's
            // default map. The JSONArray built from that list wraps each map as a JSONObject, so
            // fields can then be read by name.
            Gson.fromJson<RestResultResponse<List<Any>>>(json, RestResultResponse::class.java)?.let { response ->
                if (response.ret) {
                    response.data?.let { list ->
                        val map = mutableListOf<TeacherCourseMapResponse>()
                        println(list)
                        // Each element is a catalog with CatalogID, CatalogName and a Courses
                        // array. A missing key makes getJSONArray or getString throw
                        // JSONException.
                        JSONArray(list).let {
                            for (index in 0 until it.length()) {
                                val item = it.getJSONObject(index)
                                val courses = mutableListOf<TeacherCourseResponse>().apply {
                                    item.getJSONArray("Courses").let { courses ->
                                        for (subIndex in 0 until courses.length()) {
                                            // Each course is serialized back to text and parsed on
                                            // its own into TeacherCourseResponse.
                                            add(Gson.fromJson(courses.getJSONObject(subIndex).toString(), TeacherCourseResponse::class.java))
                                        }
                                    }
                                }
                                map.add(TeacherCourseMapResponse(CatalogID = item.getString("CatalogID"), CatalogName = item.getString("CatalogName"), Courses = courses))
                            }
                        }
                        callback(map, null)
                    }
                    // Returns whenever ret is true. A reply with ret false falls through to
                    // callback(null, e) with e null, so no message is passed.
                    return@post
                }
            }
        } else if (e != null) {
            e.printStackTrace()
        }
        callback(null, e)
    }
}

/**
 * API：获取课程详情
 * @param courseId 课程ID
 */
fun apiGetCourseDetail(courseId: String, callback: (CourseDetailResponse?, Exception?) -> Unit) {
    val params = mutableMapOf<String, String>().apply {
        put("courseId", courseId)
    }
    val loginToken = readLoginToken(MainApplication.context)
    httpUtils.post(Constants.API_GET_TEACHER_COURSE_DETAIL, mutableMapOf("Authorization" to "Bearer $loginToken"), params) { json, e ->
        if (e == null && json != null) {
            // data is read without checking ret. A data value that is absent or not an object is
            // reported as a fixed not-found error.
            val data = JSONObject(json).optJSONObject("data")
            if (data == null) {
                callback(null, Exception("课程不存在！"))
            } else {
                // A missing Stat or CourseDetail object is parsed from "{}" into an object with
                // default fields, and a missing Catalog becomes an empty string. Partial data
                // therefore still yields a CourseDetailResponse.
                callback(CourseDetailResponse(
                    Gson.fromJson(data.optJSONObject("Stat")?.toString() ?: "{}", CourseStatResponse::class.java),
                    Gson.fromJson(data.optJSONObject("CourseDetail")?.toString() ?: "{}", TeacherCourseResponse::class.java),
                    data.optString("Catalog")
                ), null)
            }
        } else {
            // Also reached for a null body without an error; in that case callback gets two nulls.
            e?.printStackTrace()
            callback(null, e)
        }
    }
}

/**
 * API：检查更新
 */
fun apiCheckUpdate(callback: (RestResultResponse<String>?, Exception?) -> Unit) {
    // The result of getVersionCode is sent as the v parameter. The parsed reply is handed back
    // whole, so ret and data tell the caller whether an update exists.
    val version = getVersionCode()
    println("==================================>>> v=$version")
    val params = mutableMapOf<String, String>().apply { put("v", version) }
    val loginToken = readLoginToken(MainApplication.context)
    httpUtils.post(Constants.API_CHECK_UPDATE, mutableMapOf("Authorization" to "Bearer $loginToken"), params) { json, e ->
        if (e == null && json != null) {
            // The raw class is passed, so Gson types data from the JSON itself; a string value
            // stays a String.
            Gson.fromJson<RestResultResponse<String>>(json, RestResultResponse::class.java)?.let { response ->
                callback(response, null)
            }
        } else if (e != null) {
            e.printStackTrace()
            callback(null, e)
        }
    }
}

/**
 * API：获取APP下载地址
 */
fun apiGetDownloadUrl(callback: (String?) -> Unit) {
    val params = mutableMapOf<String, String>()
    val loginToken = readLoginToken(MainApplication.context)
    httpUtils.post(Constants.API_GET_APK_DOWNLOAD_URL, mutableMapOf("Authorization" to "Bearer $loginToken"), params) { json, e ->
        if (e == null && json != null) {
            // data comes from optString, so a missing data field yields an empty string rather
            // than null.
            val restResult = toRestResultResponseString(json)
            println("========================================== restResult=$restResult")
            callback(restResult.data)
        } else if (e != null) {
            e.printStackTrace()
            // On failure only a toast is shown, and callback is not invoked.
            toast("获取APP下载地址失败！${e.message}")
        }
    }
}

/**
 * API：注册老师
 */
fun apiRegisterTeacher(account: String, password: String, verifyCode: String, callback: (RestResultResponse<Any>?, Exception?) -> Unit) {
    val params = mutableMapOf<String, String>().apply {
        put("Account", account)
        put("Password", password)
        put("VerifyCode", verifyCode)
    }
    val loginToken = readLoginToken(MainApplication.context)
    httpUtils.post(Constants.API_REGISTER_TEACHER, mutableMapOf("Authorization" to "Bearer $loginToken"), params) { json, e ->
        if (e == null && json != null) {
            // data is typed Any, so Gson leaves it in its default form, such as a map for an
            // object or a Double for a number.
            Gson.fromJson<RestResultResponse<Any>>(json, RestResultResponse::class.java)?.let { response ->
                callback(response, null)
            }
        } else if (e != null) {
            e.printStackTrace()
            callback(null, e)
        }
    }
}

/**
 * API：重置密码
 */
fun apiResetPassword(account: String, verifyCode: String, newPwd: String, callback: (RestResultResponse<Any>?, Exception?) -> Unit) {
    val params = mutableMapOf<String, String>().apply {
        put("Account", account)
        put("VerifyCode", verifyCode)
        put("NewPwd", newPwd)
    }
    val loginToken = readLoginToken(MainApplication.context)
    httpUtils.post(Constants.API_RESET_PASSWORD, mutableMapOf("Authorization" to "Bearer $loginToken"), params) { json, e ->
        if (e == null && json != null) {
            Gson.fromJson<RestResultResponse<Any>>(json, RestResultResponse::class.java)?.let { response ->
                callback(response, null)
            }
        } else if (e != null) {
            e.printStackTrace()
            callback(null, e)
        }
    }
}

/**
 * API：注册学生，成功之后同时处理登录操作，实质是直接返回的登录信息
 */
fun apiRegisterStudent(account: String, verifyCode: String, callback: (RestResultResponse<LoginResponse>?, Exception?) -> Unit) {
    val params = mutableMapOf<String, String>().apply {
        put("Account", account)
        put("VerifyCode", verifyCode)
    }
    val loginToken = readLoginToken(MainApplication.context)
    httpUtils.post(Constants.API_REGISTER_STUDENT, mutableMapOf("Authorization" to "Bearer $loginToken"), params) { json, e ->
        if (e == null && json != null) {
            // The envelope is passed on without checking ret, so the caller must check it. data
            // holds the LoginResponse, or null when data is missing or not an object.
            callback(toRestResultResponse<LoginResponse>(json), null)
        } else if (e != null) {
            e.printStackTrace()
            callback(null, e)
        }
    }
}

/**
 * API：获取验证码
 */
fun apiGetVerifyCode(mobile: String, callback: (RestResultResponse<Any>?, Exception?) -> Unit) {
    val params = mutableMapOf<String, String>().apply {
        put("mobile", mobile)
    }
    val loginToken = readLoginToken(MainApplication.context)
    httpUtils.post(Constants.API_GET_VERIFY_CODE, mutableMapOf("Authorization" to "Bearer $loginToken"), params) { json, e ->
        if (e == null && json != null) {
            Gson.fromJson<RestResultResponse<Any>>(json, RestResultResponse::class.java)?.let { response ->
                callback(response, null)
            }
        } else if (e != null) {
            e.printStackTrace()
            callback(null, e)
        }
    }
}

/**
 * API：获取抽奖选项
 */
fun apiGetLotteryOptions(callback: (List<LotteryOption>?, Exception?) -> Unit) {
    val params = mutableMapOf<String, String>()
    val loginToken = readLoginToken(MainApplication.context)
    httpUtils.post(Constants.API_GET_LOTTERY_OPTIONS, mutableMapOf("Authorization" to "Bearer $loginToken"), params) { json, e ->
        if (e == null && json != null) {
            // Success requires both ret true and a non-empty list. An empty list with ret true is
            // still reported as an error carrying the server's msg.
            toRestResultResponseList<LotteryOption>(json).let { response ->
                if (response.ret && !response.data.isNullOrEmpty()) {
                    callback(response.data, null)
                } else {
                    callback(null, Exception(response.msg))
                }
            }
        } else if (e != null) {
            e.printStackTrace()
            callback(null, e)
        }
    }
}

/**
 * API：提交抽奖结果
 */
fun apiPostLotteryResult(courseId: String, score: Int, callback: (List<LotteryOption>?, Exception?) -> Unit) {
    val params = mutableMapOf<String, String>().apply {
        put("CourseID", courseId)
        put("LotteryScore", score.toString())
    }
    val loginToken = readLoginToken(MainApplication.context)
    httpUtils.post(Constants.API_POST_LOTTERY_RESULT, mutableMapOf("Authorization" to "Bearer $loginToken"), params) { json, e ->
        if (e == null && json != null) {
            // The reply is read as a list of LotteryOption under the same rule: ret true and a
            // non-empty list.
            toRestResultResponseList<LotteryOption>(json).let { response ->
                if (response.ret && !response.data.isNullOrEmpty()) {
                    callback(response.data, null)
                } else {
                    callback(null, Exception(response.msg))
                }
            }
        } else if (e != null) {
            e.printStackTrace()
            callback(null, e)
        }
    }
}

/**
 * API：获取Banner信息
 */
fun apiGetAppBanners(callback: (List<AppBannerResponse>?, Exception?) -> Unit) {
    val params = mutableMapOf<String, String>()
    val loginToken = readLoginToken(MainApplication.context)
    httpUtils.post(Constants.API_GET_APP_BANNERS, mutableMapOf("Authorization" to "Bearer $loginToken"), params) { json, e ->
        if (e == null && json != null) {
            // Banners follow the same rule, so an empty banner list counts as an error.
            toRestResultResponseList<AppBannerResponse>(json).let { response ->
                if (response.ret && !response.data.isNullOrEmpty()) {
                    callback(response.data, null)
                } else {
                    callback(null, Exception(response.msg))
                }
            }
        } else if (e != null) {
            e.printStackTrace()
            callback(null, e)
        }
    }
}

/**
 * API：生成分享码，或者分享给某人
 * @param courseId  分享课程ID
 * @param studentId 如果不为空，给该学生发送消息通知
 */
fun apiCreateShare(courseId: String, studentId: String? = null, callback: (String?, Exception?) -> Unit) {
    val params = mutableMapOf<String, String>().apply {
        put("courseId", courseId)
        // A null studentId is sent as an empty string. Per the doc comment, that only creates a
        // share code and notifies no student.
        put("toStudent", studentId ?: "")
    }
    val loginToken = readLoginToken(MainApplication.context)
    httpUtils.post(Constants.API_CREATE_SHARE, mutableMapOf("Authorization" to "Bearer $loginToken"), params) { json, e ->
        if (e == null && json != null) {
            toRestResultResponseString(json).let { response ->
                if (response.ret && !response.data.isNullOrEmpty()) {
                    callback(response.data, null)
                } else {
                    callback(null, Exception(response.msg))
                }
            }
        } else if (e != null) {
            e.printStackTrace()
            callback(null, e)
        }
    }
}

/**
 * API：获取学生课程
 */
fun apiGetStudentCourses(callback: (Map<String, List<StudentCourseItem>>?, Exception?) -> Unit) {
    val params = mutableMapOf<String, String>()
    val loginToken = readLoginToken(MainApplication.context)
    httpUtils.post(Constants.API_GET_STUDENT_COURSES, mutableMapOf("Authorization" to "Bearer $loginToken"), params) { json, e ->
        if (e == null && json != null) {
            toRestResultResponseList<StudentCourseResponse>(json).let { response ->
                if (response.ret && !response.data.isNullOrEmpty()) {
                    // Builds a map keyed by Teacher. If two entries share a Teacher, the later
                    // entry's Courses replace the earlier one's. mutableMapOf is a LinkedHashMap,
                    // so the reply's order is kept.
                    mutableMapOf<String, List<StudentCourseItem>>().apply {
                        response.data!!.forEach {
                            this[it.Teacher] = it.Courses
                        }
                    }.let {
                        callback(it, null)
                    }
                } else {
                    callback(null, Exception(response.msg))
                }
            }
        } else if (e != null) {
            e.printStackTrace()
            callback(null, e)
        }
    }
}

/**
 * API：获取某个课程的所有评论
 */
fun apiGetCourseComments(courseId: String, callback: (List<CourseCommentResponse>?, Exception?) -> Unit) {
    val params = mutableMapOf<String, String>().apply {
        put("courseId", courseId)
    }
    val loginToken = readLoginToken(MainApplication.context)
    httpUtils.post(Constants.API_GET_COURSE_COMMENTS, mutableMapOf("Authorization" to "Bearer $loginToken"), params) { json, e ->
        if (e == null && json != null) {
            // Follows the same map-to-JSONArray route as apiGetTeacherCourseList. Each top-level
            // comment is read field by field, and its Comments array becomes the nested replies.
            Gson.fromJson<RestResultResponse<List<Any>>>(json, RestResultResponse::class.java)?.let { response ->
                if (response.ret) {
                    response.data?.let { list ->
                        println(list)
                        val map = mutableListOf<CourseCommentResponse>()
                        JSONArray(list).let {
                            for (index in 0 until it.length()) {
                                val item = it.getJSONObject(index)
                                val comments = mutableListOf<CourseCommentResponse>().apply {
                                    item.getJSONArray("Comments").let { courses ->
                                        for (subIndex in 0 until courses.length()) {
                                            add(Gson.fromJson(courses.getJSONObject(subIndex).toString(), CourseCommentResponse::class.java))
                                        }
                                    }
                                }
                                // The arguments are positional, so their order must match
                                // CourseCommentResponse's parameters. getBoolean accepts a JSON
                                // boolean or the strings true and false for IsAudit.
                                map.add(CourseCommentResponse(item.getString("Id"), item.getString("Comment"), item.getString("Date"), item.getBoolean("IsAudit"), item.getString("UserId"), item.getString("UserName"), item.getString("UserAvatar"), comments))
                            }
                        }
                        callback(map, null)
                    }
                    return@post
                }
            }
        } else if (e != null) {
            e.printStackTrace()
        }
        // Reached on a Volley error, on a reply with ret false, or when Gson parses the body to
        // null. In the last two cases e is null.
        callback(null, e)
    }
}

/**
 * API：保存评论
 *
 * @param userId 用户ID
 * @param replyCommentId 回复某个评论ID，如果不为空，则为回复评论
 * @param content 评论内容
 */
fun apiSaveComment(userId: String, courseID: String, replyCommentId: String? = null, content: String, callback: (CommonResultResponse?, Exception?) -> Unit) {
    val params = mutableMapOf<String, String>().apply {
        put("userId", userId)
        put("courseID", courseID)
        // A null replyCommentId is sent as an empty string, which marks a top-level comment rather
        // than a reply, per the doc comment.
        put("replyCommentId", replyCommentId ?: "")
        put("content", content)
    }
    val loginToken = readLoginToken(MainApplication.context)
    httpUtils.post(Constants.API_SAVE_COMMENT, mutableMapOf("Authorization" to "Bearer $loginToken"), params) { json, e ->
        if (e == null && json != null) {
            val response = Gson.fromJson(json, CommonResultResponse::class.java)
            if (response != null) {
                callback(response, null)
            }
        } else if (e != null) {
            e.printStackTrace()
            callback(null, e)
        }
    }
}

/**
 * API：删除评论
 */
fun apiDeleteComment(commentId: String?, callback: (CommonResultResponse?, Exception?) -> Unit) {
    // A null id ends the call at once: no request is sent and callback is never invoked.
    if (commentId == null) return
    val params = mutableMapOf<String, String>().apply {
        put("commentId", commentId)
    }
    val loginToken = readLoginToken(MainApplication.context)
    httpUtils.post(Constants.API_DELETE_COMMENT, mutableMapOf("Authorization" to "Bearer $loginToken"), params) { json, e ->
        if (e == null && json != null) {
            val response = Gson.fromJson(json, CommonResultResponse::class.java)
            if (response != null) {
                callback(response, null)
            }
        } else if (e != null) {
            e.printStackTrace()
            callback(null, e)
        }
    }
}

/**
 * API：检查是否注册
 */
fun apiCheckRegister(mobile: String, callback: (CommonResultResponse?, Exception?) -> Unit) {
    val params = mutableMapOf<String, String>().apply {
        put("mobile", mobile)
    }
    val loginToken = readLoginToken(MainApplication.context)
    httpUtils.post(Constants.API_CHECK_REGISTER, mutableMapOf("Authorization" to "Bearer $loginToken"), params) { json, e ->
        if (e == null && json != null) {
            val response = Gson.fromJson(json, CommonResultResponse::class.java)
            if (response != null) {
                callback(response, null)
            }
        } else if (e != null) {
            e.printStackTrace()
            callback(null, e)
        }
    }
}

/**
 * API：获取推荐老师列表
 */
fun apiGetRecommendTeachers(callback: (List<RecommendTeacherItemResponse>?, Exception?) -> Unit) {
    val params = mutableMapOf<String, String>().apply {
        // The teacher id comes from getTeacherInfo() at the time of the call.
        put("teacherId", getTeacherInfo().id)
    }
    val loginToken = readLoginToken(MainApplication.context)
    httpUtils.post(Constants.API_GET_RECOMMEND_TEACHERS, mutableMapOf("Authorization" to "Bearer $loginToken"), params) { json, e ->
        if (e == null && json != null) {
            toRestResultResponseList<RecommendTeacherItemResponse>(json).let { response ->
                if (response.ret) {
                    // Unlike the lottery calls, an empty list with ret true is passed through as a
                    // success.
                    callback(response.data, null)
                } else {
                    callback(null, Exception(response.msg))
                }
            }
        } else if (e != null) {
            e.printStackTrace()
            callback(null, e)
        }
    }
}

/**
 * API：获取所有老师列表
 */
fun apiGetAllTeachers(callback: (List<TeacherItemResponse>?, Exception?) -> Unit) {
    val params = mutableMapOf<String, String>()
    val loginToken = readLoginToken(MainApplication.context)
    httpUtils.post(Constants.API_GET_ALL_TEACHERS, mutableMapOf("Authorization" to "Bearer $loginToken"), params) { json, e ->
        if (e == null && json != null) {
            toRestResultResponseList<TeacherItemResponse>(json).let { response ->
                if (!response.ret) {
                    callback(null, Exception(response.msg))
                } else {
                    callback(response.data, null)
                }
            }
        } else if (e != null) {
            e.printStackTrace()
            callback(null, e)
        }
    }
}

/**
 * API：设置老师通过邀请码登录权限
 */
fun apiToggleUserIsValid(teacherId: String) {
    // Fire-and-forget, like the two calls that follow: the reply body is ignored and only errors
    // are printed.
    val params = mutableMapOf<String, String>().apply {
        put("teacherId", teacherId)
    }
    val loginToken = readLoginToken(MainApplication.context)
    httpUtils.post(Constants.API_TOGGLE_USER_IS_VALID, mutableMapOf("Authorization" to "Bearer $loginToken"), params) { _, e ->
        if (e != null) {
            e.printStackTrace()
        }
    }
}

/**
 * API：设置老师是否为app智慧管理员权限
 */
fun apiToggleUserIsAppAdmin(teacherId: String) {
    val params = mutableMapOf<String, String>().apply {
        put("teacherId", teacherId)
    }
    val loginToken = readLoginToken(MainApplication.context)
    httpUtils.post(Constants.API_TOGGLE_USER_IS_APP_ADMIN, mutableMapOf("Authorization" to "Bearer $loginToken"), params) { _, e ->
        if (e != null) {
            e.printStackTrace()
        }
    }
}

/**
 * API：修改老师的备注
 */
fun apiUpdateUserRemark(teacherId: String, remark: String) {
    val params = mutableMapOf<String, String>().apply {
        put("teacherId", teacherId)
        put("remark", remark)
    }
    val loginToken = readLoginToken(MainApplication.context)
    httpUtils.post(Constants.API_UPDATE_USER_REMARK, mutableMapOf("Authorization" to "Bearer $loginToken"), params) { _, e ->
        if (e != null) {
            e.printStackTrace()
        }
    }
}

/**
 * API：保存学生备注
 */
fun apiSaveStudentRemark(teacherId: String, studentId: String, remark: String) {
    val params = mutableMapOf<String, String>().apply {
        put("teacherId", teacherId)
        put("studentId", studentId)
        put("remarker", remark)
    }
    val loginToken = readLoginToken(MainApplication.context)
    httpUtils.post(Constants.API_SAVE_STUDENT_REMARK, mutableMapOf("Authorization" to "Bearer $loginToken"), params) { _, e ->
        if (e != null) {
            e.printStackTrace()
        }
    }
}

/**
 * API：获取学生学习记录
 */
fun apiGetStudentStudyRecord(teacherId: String, startDate: String? = null, endDate: String? = null, search: String? = null, skip: Int = 0, limit: Int = 10, callback: (List<MyUser>, Exception?) -> Unit) {
    // Pages by offset: skip is the number of rows to pass over and limit caps the page size. For
    // example, the third page of 10 uses skip 20 and limit 10. Null filters are sent as empty
    // strings.
    val params = mutableMapOf<String, String>().apply {
        put("teacherId", teacherId)
        put("startDate", startDate ?: "")
        put("endDate", endDate ?: "")
        put("search", search ?: "")
        put("skip", skip.toString())
        put("limit", limit.toString())
    }
    val loginToken = readLoginToken(MainApplication.context)
    httpUtils.post(Constants.API_GET_STUDENT_STUDY_RECORD, mutableMapOf("Authorization" to "Bearer $loginToken"), params) { json, e ->
        if (e == null && json != null) {
            toRestResultResponseList<MyUser>(json).let { response ->
                if (!response.ret) {
                    // Whenever callback runs it receives a non-null list, and the list is empty
                    // whenever an exception comes with it.
                    callback(mutableListOf(), Exception(response.msg))
                } else {
                    callback(response.data ?: mutableListOf(), null)
                }
            }
        } else if (e != null) {
            e.printStackTrace()
            callback(mutableListOf(), e)
        }
    }
}

@Throws(JSONException::class)
fun toRestResultResponseNoData(json: String?): RestResultResponse<Any> {
    // Null or empty text maps to a failed result with the message NULL ERROR instead of throwing.
    if (json.isNullOrEmpty()) {
        return RestResultResponse(false, "NULL ERROR")
    }
    json.let {
        val obj = JSONObject(it)
        // getBoolean and getString throw JSONException when ret or msg is missing. data is not
        // read at all.
        return RestResultResponse(obj.getBoolean("ret"), obj.getString("msg"))
    }
}

fun toRestResultResponseString(json: String?): RestResultResponse<String> {
    if (json.isNullOrEmpty()) {
        return RestResultResponse(false, "NULL ERROR")
    }
    json.let {
        val obj = JSONObject(it)
        val ret = obj.getBoolean("ret");
        val msg = obj.getString("msg");
        // optString returns an empty string for a missing data field and the JSON text of any
        // non-string value, so an object in data arrives in serialized form.
        val data = obj.optString("data")
        Log.d(TAG, "toRestResultResponse: ret=$ret, msg=$msg, data=$data")
        return RestResultResponse(ret, msg, data)
    }
}

/**
 * 将Json转换为单个对象形式的，并且data对象含有RestResultResponse.ret和RestResultResponse.msg数据
 */
@Throws(JSONException::class)
inline fun <reified T> toRestResultResponse(json: String?): RestResultResponse<T> {
    if (json.isNullOrEmpty()) {
        return RestResultResponse(false, "NULL ERROR")
    }
    json.let {
        val obj = JSONObject(it)
        val ret = obj.getBoolean("ret");
        val msg = obj.getString("msg");
        // Only an object-valued data is kept. An array, a string or a missing data field gives
        // null text, and Gson.fromJson returns null for null input, so the result carries ret and
        // msg with null data.
        val data = obj.optJSONObject("data")?.toString()
        Log.d(TAG, "toRestResultResponse: ret=$ret, msg=$msg")
        val dataobj = Gson.fromJson<T>(data, T::class.java)
        return RestResultResponse(ret, msg, dataobj)
    }
}

/**
 * 将Json转换为列表形式的，并且data对象含有RestResultResponse.ret和RestResultResponse.msg数据
 */
@Throws(JSONException::class)
inline fun <reified T> toRestResultResponseList(json: String?): RestResultResponse<List<T>> {
    // The result starts with an empty list, so data is never null. For null input, ret and msg
    // keep their RestResultResponse defaults.
    val result = RestResultResponse<List<T>>()
    val data = mutableListOf<T>()
    // data is the same list object that is filled below, so each add after this assignment also
    // shows up in result.data.
    result.data = data
    if (json.isNullOrEmpty()) return result
    json.let {
        val obj = JSONObject(it)
        result.ret = obj.getBoolean("ret")
        result.msg = obj.getString("msg")
        data.clear()
        obj.optJSONArray("data")?.let { array ->
            for (subIndex in 0 until array.length()) {
                // Each element must be a JSON object, because getJSONObject throws JSONException
                // on strings or numbers. For example, data [{...},{...}] yields a list of two T,
                // each built by Gson from one object's text. A missing or non-array data field
                // leaves the list empty.
                Gson.fromJson<T>(array.getJSONObject(subIndex).toString(), T::class.java).run {
                    data.add(this)
                }
            }
        }
    }
    return result
}
