package com.garmevik.shengkaiclient.util

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.pm.PackageInfoCompat
import com.garmevik.shengkaiclient.MainApplication
import com.garmevik.shengkaiclient.entity.USER_INFO_REPOSITORY
import com.garmevik.shengkaiclient.entity.UserInfoEntity
import com.garmevik.shengkaiclient.model.LoginResponse
import com.garmevik.shengkaiclient.model.TeacherCourseMapResponse
import java.util.Date

private const val PREFS_NAME = "user_info"
private const val KEY_LOGIN_TOKEN = "login_token"
private const val KEY_LOGIN_EXPIRED_AT = "login_expired_at"
private const val KEY_COURSE_LISTS = "course_lists"

private fun prefs(context: Context): SharedPreferences =
    context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

/**
 * Keeps the token and the time it expires: expires_in seconds from now, in epoch milliseconds.
 */
fun saveLoginToken(context: Context, loginResponse: LoginResponse) {
    loginResponse.expiredAt = Date().time + loginResponse.expires_in * 1000L
    prefs(context).edit()
        .putString(KEY_LOGIN_TOKEN, loginResponse.access_token)
        .putLong(KEY_LOGIN_EXPIRED_AT, loginResponse.expiredAt)
        .apply()
}

/**
 * The token the requests send; "" when none is kept or it has expired.
 */
fun readLoginToken(context: Context): String =
    if (Date().time < prefs(context).getLong(KEY_LOGIN_EXPIRED_AT, 0))
        prefs(context).getString(KEY_LOGIN_TOKEN, null) ?: ""
    else ""

/**
 * The stored teacher, or an empty entity before any teacher has signed in.
 */
fun getTeacherInfo(): UserInfoEntity = USER_INFO_REPOSITORY.teacherInfo ?: UserInfoEntity()

val teacherInfo: UserInfoEntity
    @JvmName("readTeacherInfo") get() = getTeacherInfo()

/**
 * The stored student, or an empty entity before any student has signed in.
 */
fun getStudentInfo(): UserInfoEntity = USER_INFO_REPOSITORY.studentInfo ?: UserInfoEntity()

/**
 * Saves the changed entity over its stored row.
 */
fun updateUserInfo(entity: UserInfoEntity) {
    USER_INFO_REPOSITORY.update(entity)
}

@JvmName("updateThisUserInfo")
fun UserInfoEntity.updateUserInfo() {
    updateUserInfo(this)
}

/**
 * Keeps the teacher's last course lists.
 */
fun saveCourseLists(context: Context, lists: List<TeacherCourseMapResponse>) {
    prefs(context).edit().putString(KEY_COURSE_LISTS, Gson.toJson(lists)).apply()
}

/**
 * The app's version code, as the update check sends it.
 */
fun getVersionCode(): String = MainApplication.context.let {
    PackageInfoCompat.getLongVersionCode(it.packageManager.getPackageInfo(it.packageName, 0)).toString()
}

val versionCode: String
    @JvmName("readVersionCode") get() = getVersionCode()
