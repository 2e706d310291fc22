package com.garmevik.shengkaiclient.util

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import androidx.core.content.ContextCompat
import com.bin.david.form.core.SmartTable
import com.bin.david.form.data.CellInfo
import com.bin.david.form.data.format.bg.BaseCellBackgroundFormat
import com.bumptech.glide.Glide
import com.garmevik.shengkaiclient.Constants
import com.garmevik.shengkaiclient.entity.UserInfoEntity

/**
 * The trimmed text, or "" after marking the empty field and moving the focus to it.
 */
fun checkEmpty(editText: EditText): String {
    val value = editText.text.toString().trim()
    if (value.isEmpty()) {
        editText.error = "此项不能为空！"
        editText.requestFocus()
    }
    return value
}

@JvmName("checkEmptyText")
fun EditText.checkEmpty() = checkEmpty(this)

/**
 * The trimmed number when it is 11 digits, otherwise "" after marking the field and moving the focus to it.
 */
fun checkMobile(editText: EditText): String {
    val value = editText.text.toString().trim()
    if (!value.matches(Regex("\\d{11}"))) {
        editText.error = "请输入正确的手机号！"
        editText.requestFocus()
        return ""
    }
    return value
}

@JvmName("checkMobileText")
fun EditText.checkMobile() = checkMobile(this)

fun ImageView.load(url: String?) {
    Glide.with(this).load(url).into(this)
}

@JvmName("loadInto")
fun load(view: ImageView, url: String?) = view.load(url)

fun ImageView.loadAvatar(url: String?) {
    Glide.with(this).load(url).circleCrop().into(this)
}

/**
 * For a local image, e.g. the crop result before it is uploaded.
 */
fun ImageView.loadAvatar(uri: Uri?) {
    Glide.with(this).load(uri).circleCrop().into(this)
}

@JvmName("loadAvatarInto")
fun loadAvatar(view: ImageView, url: String?) = view.loadAvatar(url)

/**
 * "" when the user has no photo.
 */
fun UserInfoEntity.getPhotoUrl(): String = if (photoId.isNullOrEmpty()) "" else Constants.API_GET_FILE + photoId

/**
 * Stays readable for a second, then fades and is removed from the layout.
 */
fun View.fadeOut() {
    animate().alpha(0f).setStartDelay(1000).setDuration(500).withEndAction { visibility = View.GONE }
}

fun Context.openUrl(url: String) = startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))

@JvmName("openUrlWith")
fun openUrl(context: Context, url: String) = context.openUrl(url)

/**
 * Calls directly when the call permission is granted, otherwise opens the dialer with the number.
 */
fun callPhoneNumber(context: Context, number: String) {
    val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) ==
            PackageManager.PERMISSION_GRANTED
    context.startActivity(Intent(if (granted) Intent.ACTION_CALL else Intent.ACTION_DIAL, Uri.parse("tel:$number")))
}

/**
 * The look the app's tables share: even rows striped.
 */
@Suppress("UNUSED_PARAMETER")
fun <T> SmartTable<T>.loadDefaultConfig(context: Context) {
    config.setContentCellBackgroundFormat(object : BaseCellBackgroundFormat<CellInfo<Any>>() {
        override fun getBackGroundColor(cellInfo: CellInfo<Any>): Int =
            if (cellInfo.row % 2 == 0) Color.parseColor("#F4F9FF") else Color.TRANSPARENT
    })
}

@JvmName("loadDefaultConfigOf")
fun <T> loadDefaultConfig(table: SmartTable<T>, context: Context) = table.loadDefaultConfig(context)
