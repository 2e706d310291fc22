/*
 * Stores user records keyed by String and tells teachers from students by the UserType value
 * TEACHER or STUDENT. The constructor creates the table if it is missing. The inherited IEntityDao
 * operations and the type-specific lookups and deletes below all go through the DAO of the shared
 * DbManager session. Failures in these methods are printed and swallowed, so a failed lookup reads
 * as null.
 */
package com.garmevik.shengkaiclient.entity

import org.greenrobot.greendao.AbstractDao

class UserInfoRepository : IEntityDao<UserInfoEntity, String> {

    init {
        val db = DbManager.instance?.daoMaster?.database
        UserInfoEntityDao.createTable(db, true)
    }

    override val dao: AbstractDao<UserInfoEntity, String>?
        get() = DbManager.instance?.daoSession?.userInfoEntityDao

    fun deleteTeacherInfo() {
        try {
            // This deletes the matching rows in SQL but leaves any cached entity objects in the
            // session's identity scope, so loads by key may still return them.
            dao?.queryBuilder()
                ?.where(UserInfoEntityDao.Properties.UserType.eq("TEACHER"))
                ?.buildDelete()
                ?.executeDeleteWithoutDetachingEntities()
        } catch (e: Exception) {
            e.printStackTrace()
        } catch (e: Error) {
            e.printStackTrace()
        }
    }

    fun deleteStudentInfo() {
        try {
            dao?.queryBuilder()
                ?.where(UserInfoEntityDao.Properties.UserType.eq("STUDENT"))
                ?.buildDelete()
                ?.executeDeleteWithoutDetachingEntities()
        } catch (e: Exception) {
            e.printStackTrace()
        } catch (e: Error) {
            e.printStackTrace()
        }
    }

    /**
     * Each read queries the database anew; nothing is cached in this class.
     */
    val teacherInfo: UserInfoEntity?
        get() = getUserInfoByType("TEACHER")

    val studentInfo: UserInfoEntity?
        get() = getUserInfoByType("STUDENT")

    private fun getUserInfoByType(userType: String): UserInfoEntity? {
        return try {
            // If several rows share a type, the first in query order is returned and the rest are
            // ignored.
            dao?.queryBuilder()
                ?.where(UserInfoEntityDao.Properties.UserType.eq(userType))
                ?.list()
                ?.firstOrNull()
        } catch (e: Exception) {
            e.printStackTrace()
            null
        } catch (e: Error) {
            e.printStackTrace()
            null
        }
    }
}
