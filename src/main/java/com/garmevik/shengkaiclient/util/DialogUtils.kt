package com.garmevik.shengkaiclient.util

import android.content.Context
import android.text.InputType
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.input.input
import com.garmevik.shengkaiclient.MainApplication

/**
 * Shown on the application context, so fragments, views and API callbacks can call it too.
 */
fun toast(msg: String) = Toast.makeText(MainApplication.context, msg, Toast.LENGTH_SHORT).show()

@JvmName("toastText")
fun String.toast() = toast(this)

/**
 * A message with one button; callback runs when that button is tapped.
 */
fun Context.showAlertDialog(
    message: String,
    title: String = "提示",
    callback: (MaterialDialog) -> Unit = {}
): MaterialDialog = MaterialDialog(this).show {
    title(text = title)
    message(text = message)
    positiveButton(text = "确定", click = callback)
}

@JvmName("showAlertDialogOn")
fun showAlertDialog(context: Context, message: String, title: String = "提示", callback: (MaterialDialog) -> Unit = {}) =
    context.showAlertDialog(message, title, callback)

fun Context.alert(msg: String, callback: (MaterialDialog) -> Unit = {}) = showAlertDialog(msg, callback = callback)

/**
 * Returned already shown; more buttons or listeners can still be added to it.
 */
fun Context.confirm(
    title: String = "提示",
    message: String,
    callback: (MaterialDialog) -> Unit = {}
): MaterialDialog = MaterialDialog(this).show {
    title(text = title)
    message(text = message)
    positiveButton(text = "确定", click = callback)
    negativeButton(text = "取消")
}

@JvmName("confirmOn")
fun confirm(context: Context, title: String = "提示", message: String, callback: (MaterialDialog) -> Unit = {}) =
    context.confirm(title, message, callback)

/**
 * A multi-line input prefilled with defaultValue. callback gets the entered text when the user confirms;
 * an empty input cannot be confirmed.
 */
fun Context.showTextAreaDialog(
    title: String,
    defaultValue: String? = "",
    inputMaxLength: Int? = null,
    hint: String? = null,
    callback: (MaterialDialog, String) -> Unit
): MaterialDialog = MaterialDialog(this).show {
    title(text = title)
    input(
        hint = hint,
        prefill = defaultValue,
        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE,
        maxLength = inputMaxLength
    ) { dialog, text -> callback(dialog, text.toString()) }
    positiveButton(text = "确定")
    negativeButton(text = "取消")
}

@JvmName("showTextAreaDialogOn")
fun showTextAreaDialog(
    context: Context,
    title: String,
    defaultValue: String? = "",
    inputMaxLength: Int? = null,
    hint: String? = null,
    callback: (MaterialDialog, String) -> Unit
) = context.showTextAreaDialog(title, defaultValue, inputMaxLength, hint, callback)

/**
 * callback gets the new password when the user confirms.
 */
fun Context.showChangePasswordDialog(title: String, callback: (MaterialDialog, String) -> Unit): MaterialDialog =
    MaterialDialog(this).show {
        title(text = title)
        input(
            hint = "请输入新密码",
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        ) { dialog, text -> callback(dialog, text.toString()) }
        positiveButton(text = "确定")
        negativeButton(text = "取消")
    }

fun showAvatarPreviewDialog(context: Context, url: String?): MaterialDialog {
    val imageView = ImageView(context).apply {
        adjustViewBounds = true
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }
    imageView.load(url)
    return MaterialDialog(context).show { customView(view = imageView) }
}

/**
 * The one loading dialog of the app. Showing another first closes this one.
 */
private var loadingDialog: MaterialDialog? = null

fun showLoadingDialog(context: Context, text: String = "加载中..."): MaterialDialog {
    hideLoadingDialog()
    return MaterialDialog(context).show {
        message(text = text)
        cancelOnTouchOutside(false)
    }.also { loadingDialog = it }
}

/**
 * Changes the text of the loading dialog this context shows, or shows one when there is none.
 */
fun updateLoadingText(context: Context, text: String) {
    loadingDialog?.takeIf { it.isShowing && it.windowContext == context }?.message(text = text)
        ?: showLoadingDialog(context, text)
}

@JvmName("updateLoadingTextOn")
fun Context.updateLoadingText(text: String) = updateLoadingText(this, text)

fun hideLoadingDialog() {
    loadingDialog?.dismiss()
    loadingDialog = null
}
