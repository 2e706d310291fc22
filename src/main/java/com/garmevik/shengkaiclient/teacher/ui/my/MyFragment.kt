/*
 * Shows the teacher's profile screen from the shared teacherInfo and lets the user edit name,
 * password, honor text, notice text, notice status and avatar. Most edits follow the same path: a
 * dialog, then an API call, then on success a toast; where local state changes, teacherInfo is
 * mutated and passed to updateUserInfo, and name or avatar changes also send
 * BROADCAST_ACTION_TEACHER_INFO_CHANGED. Honor and notice text change teacherInfo before the
 * server answers, while name and notice status change it only after success. Avatar replacement is
 * a chain through onActivityResult: permissions, then the Matisse picker, then a square UCrop into
 * a cache file, then upload, and the cache file is deleted afterwards.
 */
package com.garmevik.shengkaiclient.teacher.ui.my

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView

import com.afollestad.assent.Permission
import com.afollestad.assent.runWithPermissions
import com.garmevik.shengkaiclient.Constants
import com.garmevik.shengkaiclient.R
import com.garmevik.shengkaiclient.WebViewActivity
import com.garmevik.shengkaiclient.teacher.AllTeachersActivity
import com.garmevik.shengkaiclient.teacher.MyTeachersActivity
import com.garmevik.shengkaiclient.teacher.ui.BaseFragment
import com.garmevik.shengkaiclient.util.DensityUtils
import com.garmevik.shengkaiclient.util.WechatShareUtil
import com.garmevik.shengkaiclient.util.getPhotoUrl
import com.garmevik.shengkaiclient.util.loadAvatar
import com.garmevik.shengkaiclient.util.showAlertDialog
import com.garmevik.shengkaiclient.util.showChangePasswordDialog
import com.garmevik.shengkaiclient.util.showTextAreaDialog
import com.garmevik.shengkaiclient.util.toast
import com.garmevik.shengkaiclient.util.updateUserInfo
import com.garmevik.shengkaiclient.util.versionCode
import com.garmevik.shengkaiclient.util.apiGetDownloadUrl
import com.garmevik.shengkaiclient.util.apiUpdateAvatar
import com.garmevik.shengkaiclient.util.apiUpdateNameAndPassword
import com.garmevik.shengkaiclient.util.apiUpdatePersonalHoner
import com.garmevik.shengkaiclient.util.apiUpdatePersonalNotice
import com.garmevik.shengkaiclient.util.apiUpdatePersonalNoticeStatus
import com.garmevik.shengkaiclient.util.apiUploadAvatar
import com.garmevik.shengkaiclient.view.ObservableScrollView
import com.yalantis.ucrop.UCrop
import com.zhihu.matisse.Matisse
import com.zhihu.matisse.MimeType
import com.zhihu.matisse.engine.impl.GlideEngine

import java.io.File
import java.io.FileNotFoundException
import java.util.Date
import java.util.EnumSet

/**
 * File-private, so the same-named constant in UploadFragment (also 4096) does not clash.
 */
private const val REQUEST_CODE_CHOOSE = 4096

/**
 * Profile fragment whose widgets are looked up by id on every access through requireView(), so
 * every handler must run while the fragment's view exists.
 */
class MyFragment : BaseFragment() {

    override fun setRootView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflated without a parent, so the returned root view is not attached here.
        return inflater.inflate(R.layout.fragment_my, null)
    }

    /**
     * Upper bound in pixels for both sides of the cropped avatar; with the 1:1 aspect ratio, the
     * output is at most 600 by 600.
     */
    private val avatarCropSize: Int = 600

    /**
     * Wires every widget from teacherInfo; it calls requireView(), so it must run after the root
     * view has been created.
     */
    override fun initView(root: View) {

        requireView().findViewById<ImageView>(R.id.actionChangeAvatar).setOnClickListener {
            // The picker opens only after both storage read and camera permissions are granted.
            runWithPermissions(
                Permission.READ_EXTERNAL_STORAGE,
                Permission.CAMERA
            ) {
                // Single JPEG or PNG pick with no preview; the result returns to onActivityResult
                // under REQUEST_CODE_CHOOSE.
                Matisse.from(this)
                    .choose(EnumSet.of(MimeType.JPEG, MimeType.PNG))
                    .countable(false)
                    .maxSelectable(1)
                    .gridExpectedSize(resources.getDimensionPixelSize(R.dimen.matisse_grid_expected_size))
                    .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
                    .thumbnailScale(0.85f)
                    .imageEngine(GlideEngine())
                    .showPreview(false)
                    .showSingleMediaType(true)
                    .forResult(REQUEST_CODE_CHOOSE)
            }
        }
        // 滑动监听器设置
        val minBarHeight = DensityUtils.dp2px(60)
        // The mini bar shows only while the vertical offset is strictly greater than minBarHeight;
        // at exactly minBarHeight it stays hidden.
        requireView().findViewById<ObservableScrollView>(R.id.scrollView).setScrollViewListener(object :
            ObservableScrollView.ScrollViewListener {
            override fun onScrollChanged(
                scrollView: ScrollView?,
                x: Int,
                y: Int,
                oldx: Int,
                oldy: Int
            ) {
                val layout = requireView().findViewById<FrameLayout>(R.id.viewForMinibar)
                layout.visibility = if (y > minBarHeight) View.VISIBLE else View.GONE
            }
        })

        // Falls back to a placeholder when the name is null.
        requireView().findViewById<TextView>(R.id.textViewForUserName).text =
            teacherInfo.name ?: "佚名"
        requireView().findViewById<TextView>(R.id.textViewForUserName).setOnClickListener {
            // The check reads the displayed text, not teacherInfo.name, so a name without the
            // fixed prefix opens only the contact-admin alert; after a successful edit to a name
            // lacking the prefix, further edits are refused.
            if (requireView().findViewById<TextView>(R.id.textViewForUserName).text.startsWith("盛开用户_")) {
                mContext.showTextAreaDialog(
                    title = "编辑姓名",
                    defaultValue = teacherInfo.name ?: "",
                    hint = "您仅有一次手动修改姓名的机会！",
                    inputMaxLength = 10
                ) { _, newValue ->
                    apiUpdateNameAndPassword(name = newValue) { data, error ->
                        if (error == null && data != null) {
                            toast("更新个人姓名成功！")
                            // View, model and stored info are updated before the broadcast, so
                            // receivers are notified only after teacherInfo holds the new name.
                            requireView().findViewById<TextView>(R.id.textViewForUserName).text =
                                newValue
                            teacherInfo.name = newValue
                            updateUserInfo(teacherInfo)
                            context?.sendBroadcast(Intent(Constants.BROADCAST_ACTION_TEACHER_INFO_CHANGED))
                        } else {
                            toast("更新失败，服务器发生异常！")
                        }
                    }
                }
            } else {
                mContext.showAlertDialog("修改姓名请联系管理员！")
            }
        }
        requireView().findViewById<TextView>(R.id.textViewForPassword).setOnClickListener {
            // The new password goes only to the server; nothing local is changed.
            mContext.showChangePasswordDialog(
                "修改密码"
            ) { _, newValue ->
                apiUpdateNameAndPassword(password = newValue) { data, error ->
                    if (error == null && data != null) {
                        toast("更新密码成功！")
                    } else {
                        toast("更新失败，服务器发生异常！")
                    }
                }
            }
        }
        // 悬浮栏信息初始化
        requireView().findViewById<TextView>(R.id.textViewForMiniBarUserName).text =
            teacherInfo.name
        // 荣誉初始化
        if (teacherInfo.personalHonor.isNullOrEmpty()) {
            // Both null and empty honor text show the placeholder.
            requireView().findViewById<TextView>(R.id.textViewForHoner).text = "暂无，点击进入编辑"
        } else {
            requireView().findViewById<TextView>(R.id.textViewForHoner).text =
                teacherInfo.personalHonor
        }
        requireView().findViewById<TextView>(R.id.textViewForHoner).setOnClickListener {
            // The view, teacherInfo and updateUserInfo change before the server replies; on
            // failure only a toast appears and the local value stays as entered.
            mContext.showTextAreaDialog("编辑个人荣誉", teacherInfo.personalHonor ?: "") { _, newValue ->
                requireView().findViewById<TextView>(R.id.textViewForHoner).text = newValue
                teacherInfo.personalHonor = newValue
                updateUserInfo(teacherInfo)
                apiUpdatePersonalHoner(newValue) { data, error ->
                    if (error == null && data != null) {
                        toast("更新个人荣誉成功！")
                    } else {
                        toast("更新失败，服务器发生异常！")
                    }
                }
            }
        }
        // Only a null notice gets the placeholder; an empty string is shown as empty, unlike the
        // honor check above.
        requireView().findViewById<TextView>(R.id.textViewForNotice).text =
            teacherInfo.personalNotice ?: "暂无，点击进入编辑"
        requireView().findViewById<TextView>(R.id.textViewForNotice)
            .setOnClickListener {
                // Same order as honor editing: local state first, server call afterwards.
                mContext.showTextAreaDialog("编辑活动公告", teacherInfo.personalNotice ?: "") { _, newValue ->
                    requireView().findViewById<TextView>(R.id.textViewForNotice).text = newValue
                    teacherInfo.personalNotice = newValue
                    updateUserInfo(teacherInfo)
                    apiUpdatePersonalNotice(newValue) { data, error ->
                        if (error == null && data != null) {
                            toast("更新活动公告成功！")
                        } else {
                            toast("更新失败，服务器发生异常！")
                        }
                    }
                }
            }
        requireView().findViewById<Button>(R.id.actionForOpenNotice).isEnabled = true
        requireView().findViewById<Button>(R.id.actionForOpenNotice).setOnClickListener {
            // Only a null notice blocks the switch; an empty notice passes this check.
            if (teacherInfo.personalNotice != null) {
                updateNoticeStatus(true)
            } else {
                toast("请先填写活动公告！")
            }
        }
        requireView().findViewById<Button>(R.id.actionForCloseNotice).isEnabled = true
        requireView().findViewById<Button>(R.id.actionForCloseNotice).setOnClickListener {
            if (teacherInfo.personalNotice != null) {
                updateNoticeStatus(false)
            } else {
                toast("请先填写活动公告！")
            }
        }
        // Exactly one of the open and close buttons is visible, matching isNoticeOpen;
        // updateNoticeStatus keeps the same pairing.
        if (!teacherInfo.isNoticeOpen) {
            requireView().findViewById<Button>(R.id.actionForOpenNotice).visibility = View.VISIBLE
            requireView().findViewById<Button>(R.id.actionForCloseNotice).visibility = View.GONE
        } else {
            requireView().findViewById<Button>(R.id.actionForOpenNotice).visibility = View.GONE
            requireView().findViewById<Button>(R.id.actionForCloseNotice).visibility = View.VISIBLE
        }

        // 管理员操作显示
        if (teacherInfo.isAppAdmin) {
            // Only app admins see the all-teachers entry; others get it hidden.
            requireView().findViewById<Button>(R.id.actionForShowAllTeacher).isEnabled = true
            requireView().findViewById<Button>(R.id.actionForShowAllTeacher).visibility =
                View.VISIBLE
        } else {
            requireView().findViewById<Button>(R.id.actionForShowAllTeacher).visibility = View.GONE
        }
        // The listener is set for everyone, but a GONE button cannot be clicked.
        requireView().findViewById<Button>(R.id.actionForShowAllTeacher).setOnClickListener {
            mContext.startActivity(Intent(mContext, AllTeachersActivity::class.java))
        }
        requireView().findViewById<Button>(R.id.actionForShowMyTeacherUsers).setOnClickListener {
            mContext.startActivity(Intent(mContext, MyTeachersActivity::class.java))
        }
        requireView().findViewById<Button>(R.id.actionForShareDownloadLinkToTeacher)
            .setOnClickListener {
                // The callback receives only data; null or empty means the download link could not
                // be obtained.
                apiGetDownloadUrl { data ->
                    if (data.isNullOrEmpty()) {
                        toast("获取APP下载地址失败！")
                    } else {
                        WechatShareUtil.share(mContext, data)
                    }
                }
            }
        requireView().findViewById<Button>(R.id.actionForShareDownloadLinkToStudent)
            .setOnClickListener {
                // The student link carries teacherInfo.id, taken from the util package by its full
                // name.
                @Suppress("SpellCheckingInspection") val url =
                    "http://share.example/wechat/user/oauth?c=${com.garmevik.shengkaiclient.util.teacherInfo.id}"
                WechatShareUtil.share(mContext, url)
            }

        // 初始化用户头像显示
        val avatar = requireView().findViewById<ImageView>(R.id.actionChangeAvatar)
        // Both avatar views load the same photo URL so they start in sync.
        avatar.loadAvatar(teacherInfo.getPhotoUrl())
        val miniAvatar = requireView().findViewById<ImageView>(R.id.imageViewForMiniAvatar)
        miniAvatar.loadAvatar(teacherInfo.getPhotoUrl())

        // Shows versionCode as the version label.
        requireView().findViewById<TextView>(R.id.textViewForAppVersion).text =
            "版本号：${versionCode}"

        // Url
        requireView().findViewById<TextView>(R.id.textViewForOpenUsage).setOnClickListener { openWebView(it) }
        // Both text links pass through openWebView, which depends on the view's tag.
        requireView().findViewById<TextView>(R.id.textViewForOpenPrivacy).setOnClickListener { openWebView(it) }
    }

    /**
     * Sends the requested open or closed state and only updates local state and buttons once the
     * server confirms.
     */
    private fun updateNoticeStatus(status: Boolean) {
        apiUpdatePersonalNoticeStatus(status) { data, error ->
            if (error == null && data != null) {
                // Stored state changes only on success, so a failed call leaves isNoticeOpen and
                // the buttons as they were.
                teacherInfo.isNoticeOpen = status
                updateUserInfo(teacherInfo)
                // After closing, only the open button shows; after opening, only the close button
                // shows.
                if (!status) {
                    requireView().findViewById<Button>(R.id.actionForOpenNotice).visibility =
                        View.VISIBLE
                    requireView().findViewById<Button>(R.id.actionForCloseNotice).visibility =
                        View.GONE
                } else {
                    requireView().findViewById<Button>(R.id.actionForOpenNotice).visibility =
                        View.GONE
                    requireView().findViewById<Button>(R.id.actionForCloseNotice).visibility =
                        View.VISIBLE
                }

                // The toast text picks the open or close wording from status.
                toast("活动公告${if (status) "开启" else "关闭"}成功！")

            } else {
                toast("更新失败，服务器发生异常！")
            }
        }
    }


    /**
     * Handles both steps of the avatar chain: the picker result and the crop result.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A failed crop comes back with UCrop.RESULT_ERROR as its result code.
        if (data != null && (resultCode == Activity.RESULT_OK || resultCode == UCrop.RESULT_ERROR))
            // The branch key is the result code on crop error, otherwise the request code. A
            // picker success gives RESULT_OK with REQUEST_CODE_CHOOSE, so the first branch runs; a
            // crop success gives RESULT_OK with UCrop.REQUEST_CROP; a crop failure gives
            // RESULT_ERROR. Cancelled results or null data reach no branch.
            when (if (resultCode == UCrop.RESULT_ERROR) resultCode else requestCode) {
                (REQUEST_CODE_CHOOSE) -> {
                    // Only the first picked URI is used; an empty result ends handling.
                    val imageUri = Matisse.obtainResult(data)?.firstOrNull() ?: return
                    val dir = mContext.cacheDir
                    // Named by current milliseconds so each crop writes a new file; the PNG suffix
                    // matches the compression format set below.
                    val file = File(dir, "${Date().time}.png")
                    // start(mContext, this) sends the crop result back to this fragment's
                    // onActivityResult as UCrop.REQUEST_CROP.
                    UCrop
                        .of(imageUri, Uri.fromFile(file))
                        .withAspectRatio(1f, 1f)
                        .withMaxResultSize(avatarCropSize, avatarCropSize)
                        .withOptions(UCrop.Options().apply {
                            setHideBottomControls(true)
                            setCompressionFormat(Bitmap.CompressFormat.PNG)
                            setCircleDimmedLayer(true)
                            setMaxScaleMultiplier(5f)
                            setShowCropGrid(false)
                            setShowCropFrame(false)
                        })
                        .start(mContext, this)
                }
                (UCrop.REQUEST_CROP) -> {
                    // URI of the cropped cache file written by the crop screen.
                    val resultUri = UCrop.getOutput(data)
                    try {
                        val avatar = requireView().findViewById<ImageView>(R.id.actionChangeAvatar)
                        // Both avatar views show the crop locally before the upload finishes.
                        avatar.loadAvatar(resultUri)
                        val miniAvatar =
                            requireView().findViewById<ImageView>(R.id.imageViewForMiniAvatar)
                        miniAvatar.loadAvatar(resultUri)
                        // The upload reads the file from the URI's path.
                        doUploadAvatarCompleted(File(resultUri!!.path!!))
                    } catch (e: FileNotFoundException) {
                        mContext.showAlertDialog("裁切头像失败，请重新选择图片")
                    }
                }
                (UCrop.RESULT_ERROR) -> {
                    // If no error is attached, nothing is shown.
                    val cropError = UCrop.getError(data)
                    if (cropError != null) {
                        mContext.showAlertDialog("裁切头像失败：${cropError.message}")
                    }
                }
            }
    }

    private fun openWebView(view: View) {
        // The view's tag text is passed to WebViewActivity as the "file" extra.
        val file = view.tag.toString()
        val intent = Intent(mContext, WebViewActivity::class.java)
        val bundle = Bundle().apply { putString("file", file) }
        intent.putExtras(bundle)
        mContext.startActivity(intent)
    }

    private fun doUploadAvatarCompleted(cacheFile: File) {
        // Stops before any network call if the crop file is missing.
        if (!cacheFile.exists()) {
            mContext.showAlertDialog("头像上传失败，裁切图像不存在！")
            return
        }
        apiUploadAvatar(file = cacheFile) { data, error ->
            if (cacheFile.exists()) {
                cacheFile.delete()
            }
            if (error == null && data != null) {
                // The returned Id is stored locally and then sent with apiUpdateAvatar; the
                // success toast and broadcast follow without waiting for that second call.
                teacherInfo.photoId = data.Id
                updateUserInfo(teacherInfo)
                apiUpdateAvatar(data.Id)
                toast("头像上传成功！")
                context?.sendBroadcast(Intent(Constants.BROADCAST_ACTION_TEACHER_INFO_CHANGED))
            } else {
                // On failure teacherInfo is unchanged, though both avatar views keep showing the
                // cropped image.
                mContext.showAlertDialog("头像上传失败！")
            }
        }
    }
}
