/*
 * SmartTable row model for recommended teachers: Name, ITCode and RegisterTime become columns in
 * id order, with Name fixed while scrolling, and ID has no column annotation.
 */
package com.garmevik.shengkaiclient.util

import com.bin.david.form.annotation.SmartColumn
import com.bin.david.form.annotation.SmartTable

@SmartTable(name = "RecommendTeacherItemResponse")
class RecommendTeacherItemResponse {
    var ID: String? = null

    @SmartColumn(id = 1, name = "姓名", fixed = true, fast = true)
    var Name: String? = null

    @SmartColumn(id = 2, name = "账号", fast = true)
    var ITCode: String? = null

    @SmartColumn(id = 3, name = "注册日期", fast = true)
    var RegisterTime: String? = null
}
