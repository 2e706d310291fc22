/*
 * Central table of string constants: HTTP endpoint URLs for the account, course, study-record,
 * lottery, share, VOD and banner calls, plus two broadcast action names and a default password.
 * Every API_ value is a compile-time string template on API_BASE, so all requests go to that one
 * host. Most entries are complete URLs, but API_GET_FILE ends in a query prefix, and callers must
 * append a file id to it.
 */
package com.garmevik.shengkaiclient

/**
 * Declared as an object holding only const vals, so each value is inlined where it is used; code
 * that uses a changed value must be rebuilt to see the change.
 */
object Constants {
    /**
     * Root of every API_ URL below. It has no trailing slash, and each path after it starts with
     * one; an edited base must keep that form or the URLs would get a double slash.
     */
    const val API_BASE = "http://api-server.example"
    /**
     * Login endpoint, built like all the others by appending an Account path to API_BASE.
     */
    const val API_USER_LOGIN = "$API_BASE/app/Account/LoginJwt"
    // 获取个人信息接口
    const val API_GET_STUDENT_INFO = "$API_BASE/app/Account/GetStudentInfo"
    /**
     * Teacher counterpart of API_GET_STUDENT_INFO; the two share the Account path and differ only
     * in the last segment.
     */
    const val API_GET_TEACHER_INFO = "$API_BASE/app/Account/GetTeacherInfo"
    // 更新名字和密码接口
    const val API_UPDATE_NAME_AND_PASSWORD = "$API_BASE/app/Account/UpdateNameAndPassword"
    // 上传文件
    const val API_UPLOAD_FILE = "$API_BASE/api/_file/UploadImage"
    // 获取文件
    const val API_GET_FILE = "$API_BASE/_Framework/GetFile?id="
    // 验证手机号是否已注册
    const val API_CHECK_REGISTER = "$API_BASE/app/Account/CheckRegister"
    // 直接注册为学生
    const val API_REGISTER_STUDENT = "$API_BASE/app/Account/RegisterStudent"
    // 注册为老师
    const val API_REGISTER_TEACHER = "$API_BASE/app/Account/RegisterTeacher"
    // 获取目录列表
    const val API_COURSE_CATALOG_LIST = "$API_BASE/app/CourseCatalog/GetCourseCatalogsList"
    // 保存课程
    const val API_SAVE_COURSE = "$API_BASE/app/TeacherCourse/CreateTeacherCourse"
    // 获取老师自己的课程列表
    const val API_GET_TEACHER_COURSE_LIST = "$API_BASE/app/TeacherCourse/GetTeacherCourseList"
    // 根据课程编号获取课程详情
    const val API_GET_TEACHER_COURSE_DETAIL = "$API_BASE/app/TeacherCourse/GetTeacherCourseDetail"
    // 获取验证码
    const val API_GET_VERIFY_CODE = "$API_BASE/app/Account/GetVerifyCode"
    // 重置密码
    const val API_RESET_PASSWORD = "$API_BASE/app/Account/ResetPassword"
    // 获取学生所购买的课程
    const val API_GET_STUDENT_COURSES = "$API_BASE/app/Students/GetStudentCourses"
    // 获取学生的学习记录
    const val API_GET_STUDENT_STUDY_RECORD = "$API_BASE/app/studyrecord/query"
    // 更新个人通知
    const val API_UPDATE_NOTICE = "$API_BASE/app/Account/UpdatePersonalNotice"
    // 更新个人荣誉
    const val API_UPDATE_HONER = "$API_BASE/app/Account/UpdatePersonalHonor"
    // 检查更新
    const val API_CHECK_UPDATE = "$API_BASE/app/CheckUpdate"
    // 获取最新版本下载链接
    const val API_GET_APK_DOWNLOAD_URL = "$API_BASE/app/GetAppDownloadUrl"
    // 获取抽奖配置
    const val API_GET_LOTTERY_OPTIONS = "$API_BASE/app/Lottery/GetLotteryOptions"
    // 抽奖
    const val API_POST_LOTTERY_RESULT = "$API_BASE/app/Lottery/PostLotteryResult"
    // 列出全部老师
    const val API_GET_ALL_TEACHERS = "$API_BASE/app/Account/GetAllTeachers"
    // 切换用户是否为Admin
    const val API_TOGGLE_USER_IS_APP_ADMIN = "$API_BASE/app/Account/ToggleUserIsAppAdmin"
    // 切换用户是否是可用用户
    const val API_TOGGLE_USER_IS_VALID = "$API_BASE/app/Account/ToggleUserIsValid"
    // 更新用户备注
    const val API_UPDATE_USER_REMARK = "$API_BASE/app/Account/UpdateUserRemark"
    // 获取app的banner图片
    const val API_GET_APP_BANNERS = "$API_BASE/app/AppBanner/GetBannerList"
    // 开启或关闭某人的个人通知
    const val API_OPEN_OR_CLOSE_NOTICE = "$API_BASE/app/Account/SetPersonalNoticeStatus"
    /**
     * Not a URL and not built from API_BASE: an intent action string prefixed with the package
     * name. Any sender and its receivers must use this exact value, so both sides should read it
     * from this constant.
     */
    const val BROADCAST_ACTION_TEACHER_INFO_CHANGED = "com.garmevik.shengkaiclient.info_changed"
    // 更新头像
    const val API_UPDATE_AVATAR = "$API_BASE/app/Account/UpdateAvatar"
    // 保存评论
    const val API_SAVE_COMMENT = "$API_BASE/app/TeacherCourse/SaveComment"
    // 获取课程评论
    const val API_GET_COURSE_COMMENTS = "$API_BASE/app/TeacherCourse/GetCourseComments"
    // 删除评论
    const val API_DELETE_COMMENT = "$API_BASE/app/TeacherCourse/DeleteComment"
    // 删除课程
    const val API_DELETE_COURSE = "$API_BASE/app/TeacherCourse/DeleteCourse"
    // 课程上传广播
    const val BROADCAST_ACTION_COURSE_UPLOADED = "com.garmevik.shengkaiclient.course_uploaded"
    // 创建分享
    const val API_CREATE_SHARE = "$API_BASE/app/Share/CreateShare"
    // 创建VOD课程上传地址
    const val API_VOD_CREATE_UPLOAD_ADDRESS = "$API_BASE/app/VOD/CreateUploadAddress"
    // 保存学习记录备注
    const val API_SAVE_STUDENT_REMARK = "$API_BASE/app/studyrecord/Remarker"
    // 默认密码
    const val DEFAULT_PASSWORD = "sk123456"
    // 获取推荐的老师
    const val API_GET_RECOMMEND_TEACHERS = "$API_BASE/app/Account/GetRecommendTeacher"
}
