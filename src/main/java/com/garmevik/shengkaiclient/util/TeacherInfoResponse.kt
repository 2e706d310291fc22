/*
 * Holds one teacher record as parsed from a response, with absent fields defaulting to null, false
 * or 0, and converts it into a UserInfoEntity. The conversion copies each field across under its
 * camel-case name, fixes the user type to TEACHER and flattens the Users map into two separate
 * counters.
 */
package com.garmevik.shengkaiclient.util

import com.garmevik.shengkaiclient.entity.UserInfoEntity

data class TeacherInfoResponse(
    var Email: String? = null,
    var Gender: String? = null,
    var CellPhone: String? = null,
    var PersonalHonor: String? = null,
    var PersonalNotice: String? = null,
    var IsNoticeOpen: Boolean = false,
    var IsAppAdmin: Boolean = false,
    var RegisterPlatform: String? = null,
    var ITCode: String? = null,
    var Name: String? = null,
    var IsValid: Boolean = false,
    var PhotoId: String? = null,
    var ID: String? = null,
    var CourseCount: Int = 0,
    var CourseViewTimes: Int = 0,
    var Users: Map<String, Int> = mapOf()

) {
    fun toTeacherInfoEntity(): UserInfoEntity {
        val entity = UserInfoEntity()
        entity.id = ID;
        entity.name = Name;
        entity.userType = "TEACHER"
        entity.email = Email;
        entity.gender = Gender;
        entity.cellPhone = CellPhone;
        entity.personalHonor = PersonalHonor;
        entity.personalNotice = PersonalNotice;
        entity.isNoticeOpen = IsNoticeOpen;
        entity.isAppAdmin = IsAppAdmin;
        entity.isValid = IsValid;
        entity.registerPlatform = RegisterPlatform;
        entity.itCode = ITCode;
        entity.photoId = PhotoId;
        entity.courseCount = CourseCount;
        entity.courseViewTimes = CourseViewTimes;
        // Missing keys fall back to 0, so an empty Users map gives appUser and wechatUser of 0,
        // and keys other than App and Wechat are dropped.
        entity.appUser = Users["App"] ?: 0;
        entity.wechatUser = Users["Wechat"] ?: 0;
        return entity
    }

}
