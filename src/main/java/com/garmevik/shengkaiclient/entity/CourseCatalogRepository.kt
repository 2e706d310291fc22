/*
 * Gives IEntityDao's default operations a course catalog DAO from the shared DbManager session,
 * and creates that table on construction if it is absent.
 */
package com.garmevik.shengkaiclient.entity

import org.greenrobot.greendao.AbstractDao

class CourseCatalogRepository : IEntityDao<CourseCatalogEntity, String> {

    init {
        val db = DbManager.instance?.daoMaster?.database
        CourseCatalogEntityDao.createTable(db, true)
    }

    override val dao: AbstractDao<CourseCatalogEntity, String>?
        get() = DbManager.instance?.daoSession?.courseCatalogEntityDao

}
