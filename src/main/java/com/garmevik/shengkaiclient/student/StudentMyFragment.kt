/*
 * Runs a student's profile screen: it shows the cached name and avatar and lets the user edit the
 * name, change the password or replace the avatar. Name and password edits go through dialogs
 * whose callbacks call apiUpdateNameAndPassword and toast the outcome. An avatar change is a chain
 * of activity results: the Matisse picker returns to onActivityResult under REQUEST_CODE_CHOOSE,
 * that starts a UCrop square crop into the cache directory, and the crop result comes back under
 * UCrop.REQUEST_CROP, which previews the image and hands the file to doUploadAvatarCompleted. All
 * handlers read and change the same lazily loaded studentInfo object.
 */
package com.garmevik.shengkaiclient.student

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.afollestad.assent.Permission
import com.afollestad.assent.runWithPermissions
import com.garmevik.shengkaiclient.R
import com.garmevik.shengkaiclient.entity.UserInfoEntity
import com.garmevik.shengkaiclient.util.apiUpdateAvatar
import com.garmevik.shengkaiclient.util.apiUpdateNameAndPassword
import com.garmevik.shengkaiclient.util.apiUploadAvatar
import com.garmevik.shengkaiclient.util.getPhotoUrl
import com.garmevik.shengkaiclient.util.getStudentInfo
import com.garmevik.shengkaiclient.util.loadAvatar
import com.garmevik.shengkaiclient.util.showAlertDialog
import com.garmevik.shengkaiclient.util.showChangePasswordDialog
import com.garmevik.shengkaiclient.util.showTextAreaDialog
import com.garmevik.shengkaiclient.util.toast
import com.garmevik.shengkaiclient.util.updateUserInfo
import com.yalantis.ucrop.UCrop
import com.zhihu.matisse.Matisse
import com.zhihu.matisse.MimeType
import com.zhihu.matisse.engine.impl.GlideEngine

import java.io.File
import java.io.FileNotFoundException
import java.util.Date
import java.util.EnumSet

/**
 * Request code for the picker, so onActivityResult can tell the picker's result apart from
 * UCrop.REQUEST_CROP.
 */
private const val REQUEST_CODE_CHOOSE = 0x1000
/**
 * Largest side in pixels of the cropped avatar; with the 1:1 aspect ratio the output is at most
 * 600 by 600.
 */
private const val avatarCropSize = 600

class StudentMyFragment : Fragment() {

    /**
     * Loaded on first access and then reused, so the name and photo edits below all change this
     * one instance.
     */
    private val studentInfo: UserInfoEntity by lazy {
        getStudentInfo()
    }

    /**
     * requireContext throws if the fragment is not attached when this is first read; after that
     * the cached context is reused.
     */
    private val mContext by lazy {
        requireContext()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_student_my, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews(view)
    }

    private fun initViews(rootView: View) {
        // requireView is usable here because initViews is only called from onViewCreated, after
        // the view exists.
        val nameText = requireView().findViewById<TextView>(R.id.textViewForUserName)
        nameText.text = studentInfo.name ?: "佚名"
        // 点击姓名
        requireView().findViewById<TextView>(R.id.textViewForUserName).setOnClickListener {
            mContext.showTextAreaDialog(
                "编辑姓名",
                studentInfo.name ?: "",
                inputMaxLength = 10
            ) { dialogInfo, textArea ->
                studentInfo.name = textArea
                // The local copy is updated before the server answers, so a failed request only
                // shows a toast and leaves the new name in place locally.
                studentInfo.updateUserInfo()
                apiUpdateNameAndPassword(textArea) { info, e ->
                    if (e != null || info == null) {
                        "更新失败，服务器发生异常！".toast()
                        return@apiUpdateNameAndPassword
                    }
                    "更新个人姓名成功！".toast()
                }
            }
        }
        // 点击密码
        requireView().findViewById<TextView>(R.id.textViewForPassword).setOnClickListener {
            mContext.showChangePasswordDialog("修改密码") { dialogInfo, textArea ->
                apiUpdateNameAndPassword(
                    password = textArea
                ) { info, e ->
                    if (e != null || info == null) {
                        "更新失败，服务器发生异常！".toast()
                        return@apiUpdateNameAndPassword
                    }
                    "更新密码成功！".toast()
                }
            }
        }
        // 点击学习记录
        requireView().findViewById<FrameLayout>(R.id.actionGoStudyRecords).setOnClickListener {
            "跳转学习记录".toast()
        }
        // 点击关注老师
        requireView().findViewById<FrameLayout>(R.id.actionGoFollowingTeachers).setOnClickListener {
            "跳转关注老师".toast()
        }
        // 点击头像
        val avatarImageView = requireView().findViewById<ImageView>(R.id.actionChangeAvatar)
        // Shows the stored avatar when the view is built; a new crop replaces it later in
        // onActivityResult.
        avatarImageView.loadAvatar(studentInfo.getPhotoUrl())

        requireView().findViewById<ImageView>(R.id.actionChangeAvatar).setOnClickListener {
            // 选择头像
            runWithPermissions(Permission.READ_EXTERNAL_STORAGE, Permission.CAMERA) {
                // The picker opens only after both permissions are granted, and forResult sends
                // the single chosen image back to this fragment's onActivityResult.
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
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled picker or crop with no data does nothing.
        data ?: return
        // A failed crop comes back with UCrop.RESULT_ERROR as its result code.
        if (resultCode != Activity.RESULT_OK && resultCode != UCrop.RESULT_ERROR) return
        // Error results are matched by their result code rather than the request code, so a failed
        // crop reaches the RESULT_ERROR branch whichever request started it.
        when (if (resultCode == UCrop.RESULT_ERROR) resultCode else requestCode) {
            REQUEST_CODE_CHOOSE -> {
                // A timestamp-based name gives each crop its own cache file instead of overwriting
                // an earlier one.
                val fileName = "${Date().time}.png"
                val cacheFile = File(mContext.cacheDir, fileName)
                Matisse.obtainResult(data)?.firstOrNull()?.let {
                    // Passing this fragment to start makes UCrop return here with
                    // UCrop.REQUEST_CROP. The options hide the bottom controls, grid and frame,
                    // dim the area outside a circle, allow up to 5x zoom and save as PNG.
                    UCrop.of(it, Uri.fromFile(cacheFile))
                        .withAspectRatio(1F, 1F)
                        .withMaxResultSize(avatarCropSize, avatarCropSize)
                        .withOptions(
                            UCrop.Options().apply {
                                setHideBottomControls(true)
                                setCompressionFormat(Bitmap.CompressFormat.PNG)
                                setCircleDimmedLayer(true)
                                setMaxScaleMultiplier(5F)
                                setShowCropGrid(false)
                                setShowCropFrame(false)
                            }
                        )
                        .start(mContext, this)
                }
            }
            //裁剪后
            UCrop.REQUEST_CROP -> {
                val resultUri = UCrop.getOutput(data)
                // The cropped file is previewed first and then uploaded; a FileNotFoundException
                // in either step shows a retry dialog.
                try {
                    // 加载到ImageView
                    val avatarImageView = requireView().findViewById<ImageView>(R.id.actionChangeAvatar)
                    avatarImageView.loadAvatar(resultUri)
                    // 上传到服务器
                    val uploadCacheFile = File(resultUri!!.path!!)
                    doUploadAvatarCompleted(uploadCacheFile)
                } catch (e: FileNotFoundException) {
                    showAlertDialog(
                        mContext,
                        message = "裁切头像失败，请重新选择图片"
                    )
                }
            }
            // 裁切异常
            UCrop.RESULT_ERROR -> {
                // If UCrop supplies no error object, no dialog is shown.
                UCrop.getError(data)?.let {
                    showAlertDialog(
                        mContext,
                        message = "裁切头像失败：${it.message}"
                    )
                }
            }
        }
    }

    /**
     * 上传头像到服务器
     */
    private fun doUploadAvatarCompleted(cacheFile: File) {
        // Stops before any network call when the crop output file is missing.
        if (!cacheFile.exists()) {
            showAlertDialog(
                mContext,
                message = "头像上传失败，裁切图像不存在！"
            )
            return
        }
        // 上传到服务器
        apiUploadAvatar(cacheFile) { photo, e ->
            // 删除缓存文件
            if (cacheFile.exists()) {
                // The cache file is deleted as soon as the upload replies, whether it succeeded or
                // failed.
                cacheFile.delete()
            }
            // Both conditions are needed: any error, or a missing photo, falls through to the
            // failure dialog.
            if (e == null && photo != null) {
                // 保存到本地
                studentInfo.photoId = photo.Id
                // The new photo id is stored locally before apiUpdateAvatar runs, and the success
                // toast does not wait for that call's result.
                studentInfo.updateUserInfo()
                // 更新到服务器
                apiUpdateAvatar(photo.Id)
                // 显示成功
                "头像上传成功！".toast()
                return@apiUploadAvatar
            }
            // 服务器上传失败
            showAlertDialog(
                mContext,
                message = "头像上传失败！"
            )
        }
    }
}
