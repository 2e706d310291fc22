/*
 * Holds one lazily created, process-wide greenDAO stack for the database file DB_NAME: an open
 * helper, a DaoMaster bound to the helper's writable database, and a session from that master.
 * Construction builds the helper from the application context, then reads daoMaster and daoSession
 * so both exist before first use. Repositories reach their DAOs through instance, which uses
 * double-checked locking on the class object over a volatile field.
 */
package com.garmevik.shengkaiclient.entity

import android.database.sqlite.SQLiteDatabase
import com.garmevik.shengkaiclient.MainApplication

private const val DB_NAME = "sk.db"

class DbManager private constructor() {
    private var mDaoMaster: DaoMaster? = null
    private var mDaoSession: DaoSession? = null
    private var mDevOpenHelper: DaoMaster.DevOpenHelper? = null

    init {
        // DevOpenHelper from greenDAO drops and recreates all tables when the schema version
        // rises, so stored rows do not survive such an upgrade.
        mDevOpenHelper = DaoMaster.DevOpenHelper(MainApplication.context, DB_NAME)
        daoMaster
        daoSession
    }

    val readableDatabase: SQLiteDatabase?
        get() {
            if (mDevOpenHelper == null) instance
            return mDevOpenHelper?.readableDatabase
        }
    val writableDatabase: SQLiteDatabase?
        get() {
            if (mDevOpenHelper == null) instance
            return mDevOpenHelper?.writableDatabase
        }

    val daoMaster: DaoMaster?
        get() = if (mDaoMaster == null) {
            synchronized(DbManager::class.java) {
                // Re-checked inside the lock so that two threads passing the outer null test
                // create only one DaoMaster; building it opens the writable database.
                if (mDaoMaster == null) mDaoMaster = DaoMaster(writableDatabase)
            }
            mDaoMaster
        } else mDaoMaster


    val daoSession: DaoSession?
        get() = if (mDaoSession == null) {
            synchronized(DbManager::class.java) {
                mDaoSession = daoMaster?.newSession()
            }
            mDaoSession
        } else mDaoSession

    companion object {

        /**
         * Volatile so that a thread skipping the lock sees a fully constructed instance.
         */
        @Volatile
        private var _instance: DbManager? = null

        val instance: DbManager?
            get() {
                // The first check skips locking once the instance exists; the second, under the
                // lock, stops a racing thread from building a second one.
                if (_instance == null)
                    synchronized(DbManager::class.java) {
                        if (_instance == null)
                            _instance = DbManager()
                    }
                return _instance
            }
    }
}
