/*
 * Gives any repository default CRUD and query operations over the greenDAO DAO it supplies through
 * dao. Each call reads dao afresh and, when it is null, does nothing or returns 0, null or an
 * empty list. Most operations catch and print every Exception and Error rather than propagating
 * them, so a failed read looks like an empty table. save, both inserts and insertOrReplace let
 * failures reach the caller.
 */
package com.garmevik.shengkaiclient.entity

import java.io.Serializable

import org.greenrobot.greendao.AbstractDao
import org.greenrobot.greendao.query.WhereCondition

/**
 * 实体操作接口
 * <p>默认实现基于 getDao() 返回的 DAO
 */
interface IEntityDao<T, TKey : Serializable> {
    /** 获取DAO实例 - 必须实现 */
    val dao: AbstractDao<T, TKey>?

    // ==================== 基础操作 ====================

    /** 插入或替换 - 存在则更新，不存在则插入 */
    fun insertOrReplace(entity: T): Long = dao?.insertOrReplace(entity) ?: 0L

    /** 保存实体 - 插入或更新的别名 */
    fun save(entity: T) {
        dao?.save(entity)
    }

    /** 删除实体 */
    fun delete(entity: T) {
        try {
            dao?.delete(entity)
        } catch (e: Exception) {
            // Errors are caught as well as Exceptions, so even a failure such as OutOfMemoryError
            // is only printed here.
            e.printStackTrace()
        } catch (e: Error) {
            e.printStackTrace()
        }
    }

    /** 更新实体 */
    fun update(entity: T) {
        try {
            dao?.update(entity)
        } catch (e: Exception) {
            e.printStackTrace()
        } catch (e: Error) {
            e.printStackTrace()
        }
    }

    /** 根据ID删除 */
    fun delete(id: TKey) {
        try {
            dao?.deleteByKey(id)
        } catch (e: Exception) {
            e.printStackTrace()
        } catch (e: Error) {
            e.printStackTrace()
        }
    }

    /** 删除所有数据 */
    fun deleteAll() {
        try {
            dao?.deleteAll()
        } catch (e: Exception) {
            e.printStackTrace()
        } catch (e: Error) {
            e.printStackTrace()
        }
    }

    /** 统计总数 */
    fun count(): Long {
        try {
            // Returns 0 both when dao is null and when counting fails, so callers cannot tell
            // either case from an empty table.
            return dao?.count() ?: 0L
        } catch (e: Exception) {
            e.printStackTrace()
        } catch (e: Error) {
            e.printStackTrace()
        }
        return 0L
    }

    // ==================== 查询操作 ====================

    /** 获取第一条 */
    fun first(): T? {
        try {
            // limit(1) lets the database return at most one row instead of loading the whole
            // table.
            return dao?.queryBuilder()?.limit(1)?.list()?.firstOrNull()
        } catch (e: Exception) {
            e.printStackTrace()
        } catch (e: Error) {
            e.printStackTrace()
        }
        return null
    }

    /** 查询所有数据 */
    fun queryAll(): List<T> {
        try {
            return dao?.queryBuilder()?.list() ?: arrayListOf()
        } catch (e: Exception) {
            e.printStackTrace()
        } catch (e: Error) {
            e.printStackTrace()
        }
        return arrayListOf()
    }

    /** 根据ID查询 */
    fun queryById(id: Long): T? {
        try {
            // The raw clause names a column ID, so the entity's table must have one; an id of 5
            // yields the text ID=5, and the first matching row, if any, is returned.
            return dao?.queryBuilder()?.where(WhereCondition.StringCondition("ID=$id"))?.list()?.firstOrNull()
        } catch (e: Exception) {
            e.printStackTrace()
        } catch (e: Error) {
            e.printStackTrace()
        }
        return null
    }

    /** 查询所有 */
    fun queryAllOrderByDesc(): List<T> {
        try {
            // Sorts by the primary key property descending, so the highest key comes first; for
            // String keys that means reverse text order.
            return dao?.let { it.queryBuilder().orderDesc(it.pkProperty).list() } ?: arrayListOf()
        } catch (e: Exception) {
            e.printStackTrace()
        } catch (e: Error) {
            e.printStackTrace()
        }
        return arrayListOf()
    }

    // ==================== 批量操作 ====================

    /** 批量插入 - 返回插入数量 */
    fun insert(entities: List<T>?): Long {
        // A null or empty list returns 0 without touching the database.
        if (entities.isNullOrEmpty()) return 0
        // insertInTx writes all rows in one transaction.
        dao?.insertInTx(entities)
        // The size of the list is returned as given, not read back, e.g. 3 for a three-item list.
        return entities.size.toLong()
    }

    /** 插入单条 */
    fun insert(entity: T): Long = dao?.insert(entity) ?: 0L

    /** 是否存在数据 */
    fun any(): Boolean = count() > 0
}
