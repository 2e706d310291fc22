/*
 * Describes one teacher row for a table built with the SmartTable annotation library. Each
 * annotated property becomes a column with a Chinese header, ordered by its id from 0 to 10.
 */
package com.garmevik.shengkaiclient.util

import com.bin.david.form.annotation.SmartColumn
import com.bin.david.form.annotation.SmartTable

@SmartTable(name = "TeacherItemResponse")
class TeacherItemResponse {
    @SmartColumn(fast = true, name = "注册时间", id = 0)
    var RegisterTime: String? = null
    /**
     * Only the name column sets fixed = true.
     */
    @SmartColumn(fast = true, fixed = true, name = "姓名", id = 1)
    var Name: String? = null
    @SmartColumn(fast = true, name = "账号", id = 2)
    var ITCode: String? = null
    @SmartColumn(fast = true, name = "推荐人", id = 3)
    var RecommendName: String? = null
    @SmartColumn(fast = true, name = "推荐电话", id = 4)
    var RecommendPhone: String? = null
    @SmartColumn(fast = true, name = "邮件", id = 5)
    var Email: String? = null
    @SmartColumn(fast = true, name = "手机号", id = 6)
    var CellPhone: String? = null
    @SmartColumn(fast = true, name = "注册平台", id = 7)
    var RegisterPlatform: String? = null
    @SmartColumn(fast = true, name = "是否审核", id = 8)
    var IsValid: Boolean = false
    @SmartColumn(fast = true, name = "是否超管", id = 9)
    var IsAppAdmin: Boolean = false
    @SmartColumn(fast = true, name = "备注", id = 10)
    var Remark: String? = null
    /**
     * ID has no SmartColumn annotation, so it travels with the row but gets no column.
     */
    var ID: String? = null
}
