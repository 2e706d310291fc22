/*
 * Lets a teacher pick one MP4, place it in a three-level course catalog, give it a title and
 * knowledge point, compress it, and upload it with the Alibaba Cloud VOD SDK before saving the
 * record through apiSaveVideo. The catalog wheels cascade through getLoopViewDataRange over the
 * flat catalogs list, and the picked file path travels from onActivityResult to the upload click
 * in videoPreview.tag. The upload runs uploadFile, then apiCreateUploadAddress, then
 * uploadVideoWithAliyunSDK. The SDK callbacks post messages to handler, which updates the UI.
 * postToServerMap is cleared by the start message, filled in onUploadSucceed and sent when the
 * success message is handled.
 */
package com.garmevik.shengkaiclient.teacher.ui.upload

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import cn.jzvd.JzvdStd
import com.afollestad.assent.Permission
import com.afollestad.assent.runWithPermissions
import com.alibaba.sdk.android.vod.upload.VODUploadCallback
import com.alibaba.sdk.android.vod.upload.VODUploadClient
import com.alibaba.sdk.android.vod.upload.VODUploadClientImpl
import com.alibaba.sdk.android.vod.upload.model.UploadFileInfo
import com.alibaba.sdk.android.vod.upload.model.VodInfo
import com.garmevik.shengkaiclient.Constants
import com.garmevik.shengkaiclient.R
import com.garmevik.shengkaiclient.entity.COURSE_CATALOG_REPOSITORY
import com.garmevik.shengkaiclient.entity.CourseCatalogEntity
import com.garmevik.shengkaiclient.model.VODUploadAddressResponse
import com.garmevik.shengkaiclient.teacher.ui.BaseFragment
import com.garmevik.shengkaiclient.util.apiCreateUploadAddress
import com.garmevik.shengkaiclient.util.apiSaveVideo
import com.garmevik.shengkaiclient.util.checkEmpty
import com.garmevik.shengkaiclient.util.compress
import com.garmevik.shengkaiclient.util.confirm
import com.garmevik.shengkaiclient.util.fromBase64
import com.garmevik.shengkaiclient.util.getVideoProperties
import com.garmevik.shengkaiclient.util.hideLoadingDialog
import com.garmevik.shengkaiclient.util.showAlertDialog
import com.garmevik.shengkaiclient.util.showLoadingDialog
import com.garmevik.shengkaiclient.util.toJson
import com.garmevik.shengkaiclient.util.updateLoadingText
import com.weigan.loopview.LoopView
import com.zhihu.matisse.Matisse
import com.zhihu.matisse.MimeType
import com.zhihu.matisse.engine.impl.GlideEngine
import nl.bravobit.ffmpeg.FFmpeg
import org.json.JSONObject
import java.io.File
import kotlin.math.roundToInt

class UploadFragment : BaseFragment() {

    override fun setRootView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_upload, null)

    lateinit var ffmpeg: FFmpeg
    /**
     * Besides playing the preview, its tag holds the selected video path as a String, or null when
     * no pick is pending.
     */
    lateinit var videoPreview: JzvdStd
    lateinit var videoPreviewContainer: View
    lateinit var actionSelectVideo: Button
    lateinit var actionUploadVideo: Button
    lateinit var editTextForVideoTitle: EditText
    lateinit var editTextForKnowledgePoint: EditText
    lateinit var loopView1: LoopView
    private var level1CatalogId: String = ""
    lateinit var loopView2: LoopView
    private var level2CatalogId: String = ""
    lateinit var loopView3: LoopView
    private var level3CatalogId: String = ""

    /**
     * Form fields for apiSaveVideo. LinkedHashMap keeps them in the order onUploadSucceed inserts
     * them.
     */
    private var postToServerMap: MutableMap<String, String> = LinkedHashMap()

    /**
     * Flat list of every catalog entry. Levels are linked through parentId, and level-1 entries
     * have a null parentId. It must be assigned before any wheel or text listener runs, since they
     * all read it.
     */
    lateinit var catalogs: List<CourseCatalogEntity>

    private val loopViewDividerColor = Color.parseColor("#f0f0f0")

    /**
     * Recomputes a wheel's items from the current wheel positions. Type 1 returns the roots. Type
     * 2 returns the children of the root at loopView1's index. Type 3 goes one level further using
     * loopView2's index. Any missing entry or out-of-range index yields an empty list. For
     * example, with roots [A, B] and loopView1 at 1, type 2 returns the entries whose parentId is
     * B's id.
     */
    private fun getLoopViewDataRange(type: Int): List<CourseCatalogEntity> =
        catalogs.filter { it.parentId == null }.let { level1 ->
            when (type) {
                1 -> level1
                2 -> level1.getOrNull(loopView1.selectedItem)?.id?.let { id1 ->
                    catalogs.filter { it.parentId == id1 }
                } ?: emptyList<CourseCatalogEntity>()
                3 -> level1.getOrNull(loopView1.selectedItem)?.id?.let { id1 ->
                    catalogs.filter { it.parentId == id1 }.let { level2 ->
                        level2.getOrNull(loopView2.selectedItem)?.id?.let { id2 ->
                            catalogs.filter { it.parentId == id2 }
                        } ?: emptyList<CourseCatalogEntity>()
                    }
                } ?: emptyList<CourseCatalogEntity>()
                else -> emptyList()
            }
        }

    /**
     * Returns the level-1 id for the two named categories, whatever level 3 shows. Otherwise it
     * returns the level-3 id, which is null when that list is empty or the index is out of range.
     * A null result blocks the upload.
     */
    fun getSelectedCatalogId(): String? =
        getLoopViewDataRange(3).let { data3 ->
            data3.getOrNull(loopView3.selectedItem)
        }.let { catalog3 ->
            getLoopViewDataRange(1).let { data1 ->
                data1.getOrNull(loopView1.selectedItem)
            }.let { catalog1 ->

                // These top-level categories have no sub-levels, so the first level itself is selected
                if (arrayOf("经济", "理财").contains(catalog1?.name ?: "")) {
                    catalog1?.id
                } else {
                    catalog3?.id
                }
            }
        }

    /**
     * Created with the no-argument Looper form, so the callback runs on the thread that built the
     * fragment. The what codes are: 8704 fills the wheels, 8192 marks upload start, 8193 saves the
     * record, 8194 reports a failure and 8195 shows progress.
     */
    val handler = Handler(Handler.Callback { msg ->

        when (msg.what) {

            // Builds the initial cascade from the first entry at each level. A level with no
            // entries produces an empty wheel below it.
            8704 -> {
                val level1List = catalogs.filter { it.parentId == null }

                val level1 = level1List.firstOrNull()
                val level2List = level1?.id?.let { id -> catalogs.filter { it.parentId == id } } ?: emptyList()

                val level2 = level2List.firstOrNull()
                val level3List = level2?.id?.let { id -> catalogs.filter { it.parentId == id } } ?: emptyList()

                loopView1.setItems(level1List.map { it.name })
                loopView2.setItems(level2List.map { it.name })
                loopView3.setItems(level3List.map { it.name })

                return@Callback true
            }

            // Both buttons are locked so no second pick or upload can start during the transfer.
            // Leftover fields from an earlier upload are dropped.
            8192 -> {
                postToServerMap.clear()
                actionSelectVideo.isEnabled = false
                actionUploadVideo.isEnabled = false
                showLoadingDialog(mContext, "准备上传...")

                return@Callback true
            }

            8193 -> {

                hideLoadingDialog()

                // On error the form is kept so the user can retry. On success it is reset.
                apiSaveVideo(postToServerMap) { body, error ->
                    if (error != null) {
                        actionSelectVideo.isEnabled = true
                        actionUploadVideo.isEnabled = true
                        actionUploadVideo.text = "上传"
                        mContext.showAlertDialog(
                            "上传失败："
                                    + (error.message
                                ?: "服务器接口暂不可用！")
                        )
                        return@apiSaveVideo
                    }

                    // Clearing the tag forces a new pick before the next upload, because the upload
                    // click's path check fails on a null path.
                    videoPreview.tag = null
                    videoPreviewContainer.visibility = View.GONE

                    actionSelectVideo.isEnabled = true
                    actionUploadVideo.isEnabled = true
                    actionUploadVideo.text = "上传"

                    // Stays hidden until onActivityResult delivers a new pick.
                    actionUploadVideo.visibility = View.GONE
                    editTextForVideoTitle.setText("")
                    editTextForKnowledgePoint.setText("")
                    // Notifies any receiver registered for this action that a course was uploaded.
                    context?.sendBroadcast(Intent(Constants.BROADCAST_ACTION_COURSE_UPLOADED))
                    mContext.showAlertDialog(
                        message = body?.Message?:"课程上传成功，管理员审核通过后将在首页显示。"
                    )

                }

                return@Callback true
            }

            8194 -> {
                hideLoadingDialog()
                // 8194 always carries a String in obj, as posted by onUploadFailed and uploadFile.
                val errMsg = msg.obj as String
                actionSelectVideo.isEnabled = true
                actionUploadVideo.isEnabled = true
                actionUploadVideo.text = "上传"
                mContext.showAlertDialog("上传失败：$errMsg")
                return@Callback true
            }

            // Progress locks both buttons and mirrors the percentage in the button label and the
            // loading dialog.
            8195 -> {
                // 8195 always carries the Int percent posted by onUploadProgress.
                val percent = msg.obj as Int
                actionSelectVideo.isEnabled = false
                actionUploadVideo.isEnabled = false
                actionUploadVideo.text = "已上传 $percent%"
                mContext.updateLoadingText("已上传 $percent%")
                return@Callback true
            }

            else -> return@Callback false
        }

    })

    /**
     * Binds views and registers listeners, then loads catalogs. The wheels are filled 100 ms later
     * through message 8704.
     */
    override fun initView(root: View) {
        ffmpeg = FFmpeg.getInstance(context)
        actionSelectVideo = root.findViewById(R.id.actionSelectVideo)
        actionUploadVideo = root.findViewById(R.id.actionUploadVideo)
        editTextForVideoTitle = root.findViewById(R.id.editTextForVideoTitle)
        // Each edit re-runs the enable check. Only afterTextChanged does anything.
        editTextForVideoTitle.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                refreshCatalogSelectedStatus()
            }

            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) {
            }

        })

        editTextForKnowledgePoint = root.findViewById(R.id.editTextForKnowledgePoint)
        editTextForKnowledgePoint.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                refreshCatalogSelectedStatus()
            }

            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) {
            }

        })

        videoPreview = root.findViewById(R.id.jz_video)
        // Hides the player's fullscreen control in the preview.
        videoPreview.fullscreenButton.visibility = View.GONE
        videoPreviewContainer = root.findViewById(R.id.videoPreviewContainer)

        loopView1 = root.findViewById<LoopView>(R.id.loopView1)
            .apply {
                typeface = Typeface.DEFAULT

                dividerColor = loopViewDividerColor
            }

        loopView2 = root.findViewById<LoopView>(R.id.loopView2)
            .apply {
                typeface = Typeface.DEFAULT

                dividerColor = loopViewDividerColor
            }

        loopView3 = root.findViewById<LoopView>(R.id.loopView3)
            .apply {
                typeface = Typeface.DEFAULT

                dividerColor = loopViewDividerColor
            }

        // A new level-1 choice refills levels 2 and 3. The level-3 list uses loopView2's current
        // index against the new level-2 list. Lower-level ids are reset.
        loopView1.setListener {
            getLoopViewDataRange(1).let { data1 ->
                data1.getOrNull(loopView1.selectedItem)
            }.run {
                loopView2.setItems(
                    getLoopViewDataRange(2).map { it.name })

                loopView3.setItems(
                    getLoopViewDataRange(3).map { it.name })

                level1CatalogId = this?.id ?: ""
                level2CatalogId = ""
                level3CatalogId = ""

            }
            refreshCatalogSelectedStatus()
        }

        // A new level-2 choice refills only level 3.
        loopView2.setListener {
            getLoopViewDataRange(2).let { data2 ->
                data2.getOrNull(loopView2.selectedItem)
            }.run {
                loopView3.setItems(
                    getLoopViewDataRange(3).map { it.name })
                level2CatalogId = this?.id ?: ""
                level3CatalogId = ""
            }
            refreshCatalogSelectedStatus()
        }

        loopView3.setListener {
            getLoopViewDataRange(3).let { data3 ->
                data3.getOrNull(loopView3.selectedItem)
            }.run {
                level3CatalogId = this?.id ?: ""
            }
            refreshCatalogSelectedStatus()
        }

        // The stored path is cleared before picking. A cancelled pick therefore leaves no path,
        // and the upload click rejects it.
        actionSelectVideo.setOnClickListener {

            videoPreview.tag = null

            // Assent requests storage read access first. Matisse then opens a single-selection
            // MP4-only picker whose result arrives in onActivityResult under REQUEST_CODE_CHOOSE.
            runWithPermissions(Permission.READ_EXTERNAL_STORAGE) {

                Matisse.from(this@UploadFragment)
                    .choose(setOf(MimeType.MP4), true)
                    .showSingleMediaType(true)
                    .countable(false)
                    .showPreview(false)
                    .imageEngine(GlideEngine())
                    .maxSelectable(1)
                    .gridExpectedSize(resources.getDimensionPixelSize(R.dimen.matisse_grid_expected_size))
                    .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
                    .forResult(REQUEST_CODE_CHOOSE)
            }

        }

        // Checks run in order: catalog, title, knowledge point, a non-empty path, then an existing
        // file. The first failure stops the click before the confirmation dialog.
        actionUploadVideo.setOnClickListener {

            getSelectedCatalogId().let { catalogId ->
                if (catalogId == null) {
                    mContext.showAlertDialog("请先选择课程分类！", "错误")
                    return@setOnClickListener
                }

                checkEmpty(editTextForVideoTitle).let { title ->
                    if (title.isEmpty()) {
                        return@setOnClickListener
                    }

                    checkEmpty(editTextForKnowledgePoint).let { point ->
                        if (point.isEmpty()) {
                            return@setOnClickListener
                        }

                        val selectedVideoPath = videoPreview.tag as String?
                        if (selectedVideoPath.isNullOrEmpty()) {
                            mContext.showAlertDialog("请先选择需要上传的视频！", "错误")
                            return@setOnClickListener
                        }
                        val selectedVideoFile = File(selectedVideoPath)
                        if (!selectedVideoFile.exists()) {
                            mContext.showAlertDialog("您选择的视频【${selectedVideoFile.absolutePath}】不存在，无法上传！", "错误")
                            return@setOnClickListener
                        }
                        mContext.confirm(message = "确认要上传此视频吗？\n\n视频上传后经管理员审核通过后在首页课程显示，请不要上传违法违规视频！").apply {
                            // With auto-dismiss off and outside touches ignored, only the two
                            // buttons close the dialog, each dismissing it explicitly.
                            noAutoDismiss()
                            cancelOnTouchOutside(false)
                            negativeButton { it.dismiss() }
                            positiveButton {
                                it.dismiss()
                                // Buttons are locked before compression starts. onFail unlocks
                                // them, and on success the compressed file goes on to uploadFile.
                                actionSelectVideo.isEnabled = false
                                actionUploadVideo.isEnabled = false
                                compress(selectedVideoFile, context, ffmpeg,
                                    onSuccess = { mp4File ->
                                        uploadFile(
                                            teacherInfo.id,
                                            catalogId,
                                            title,
                                            point,
                                            mp4File
                                        )
                                    },
                                    onFail = { errMsg ->
                                        actionSelectVideo.isEnabled = true
                                        actionUploadVideo.isEnabled = true
                                        mContext.showAlertDialog(errMsg)
                                    })
                            }
                        }
                    }
                }

            }

        }

        catalogs = COURSE_CATALOG_REPOSITORY.queryAll()

        // The delay gives the wheels time to be laid out before their items are set.
        handler.sendEmptyMessageDelayed(8704, 100)
    }

    /**
     * Only enables buttons; it never disables them. A field emptied after enabling is still caught
     * by the upload click's own checks.
     */
    private fun refreshCatalogSelectedStatus() {
        if (getSelectedCatalogId() != null &&
            editTextForVideoTitle.text.isNotEmpty() &&
            editTextForKnowledgePoint.text.isNotEmpty()
        ) {
            actionSelectVideo.isEnabled = true
            actionUploadVideo.isEnabled = true
        }
    }

    /**
     * One new VOD client is made per upload. The callbacks close over videoUrl, videoId and the
     * form values. onUploadStarted supplies the auth and address for the file. onUploadSucceed
     * builds the save form.
     */
    private fun uploadVideoWithAliyunSDK(
        vodUploadAddressResponse: VODUploadAddressResponse,
        teacherId: String,
        catalogId: String,
        videoTitle: String,
        knowledge: String,
        mp4File: File
    ) {

        // Width, height and duration are read from the compressed file before upload. Missing keys
        // are sent as empty strings.
        val videoProperties = getVideoProperties(mp4File.absolutePath)

        val videoId = vodUploadAddressResponse.VideoId

        // Assigned in onUploadStarted and read in onUploadSucceed. It stays empty if the start
        // callback does not run first.
        var videoUrl = ""

        val uploader: VODUploadClient = VODUploadClientImpl(mContext)
        uploader.init(object : VODUploadCallback() {
            override fun onUploadSucceed(uploadFileInfo: UploadFileInfo?) {
                Log.d("VideoUpload", "onUploadSucceed: ${uploadFileInfo?.toJson()}")
                postToServerMap["Entity.CourseCatalogID"] = catalogId
                postToServerMap["Entity.TeacherID"] = teacherId
                postToServerMap["Entity.Title"] = videoTitle
                postToServerMap["Entity.KnowledgePoints"] = knowledge
                postToServerMap["Entity.VideoUrl"] = videoUrl
                postToServerMap["Entity.VideoWidth"] = videoProperties["width"] ?: ""
                postToServerMap["Entity.VideoHeight"] = videoProperties["height"] ?: ""
                postToServerMap["Entity.VideoDuration"] = videoProperties["duration"] ?: ""
                postToServerMap["Entity.VideoId"] = videoId
                handler.obtainMessage(8193).sendToTarget()
            }

            override fun onUploadFailed(
                uploadFileInfo: UploadFileInfo?,
                code: String?,
                message: String?
            ) {
                Log.e("VideoUpload", "onUploadFailed: errCode=$code, errorMessage=$message")
                // Uses the SDK message when present, otherwise the error code.
                handler.obtainMessage(8194, message ?: "错误码：${code}")
                    .sendToTarget()
            }

            override fun onUploadProgress(
                uploadFileInfo: UploadFileInfo?,
                uploadedSize: Long,
                totalSize: Long
            ) {
                // Computed in floating point, then rounded. For example, 512 of 2048 bytes
                // uploaded gives 25.
                val percent = (uploadedSize * 1.0 / totalSize * 100).roundToInt()
                Log.d("VideoUpload", "onProgress: $percent%")
                handler.obtainMessage(8195, percent).sendToTarget()
            }

            override fun onUploadStarted(uploadFileInfo: UploadFileInfo?) {

                // Hands the server-issued auth and address to the SDK for this file before the
                // transfer proceeds.
                uploader.setUploadAuthAndAddress(
                    uploadFileInfo,
                    vodUploadAddressResponse.UploadAuth,
                    vodUploadAddressResponse.UploadAddress
                )

                // UploadAddress is Base64-encoded JSON. Missing Endpoint, Bucket or FileName keys
                // become empty strings.
                val uploadAddressJson = JSONObject(vodUploadAddressResponse.UploadAddress.fromBase64())

                val endpoint = uploadAddressJson.optString("Endpoint", "")
                val bucket = uploadAddressJson.optString("Bucket", "")
                val filename = uploadAddressJson.optString("FileName", "")

                // Public object URL: the bucket is prefixed to the endpoint host
                videoUrl = "${endpoint.replace("https://", "https://$bucket.")}/$filename"

                handler.obtainMessage(8192).sendToTarget()
            }

        })

        val path = mp4File.absolutePath

        val info = VodInfo().apply {
            title = videoTitle
            desc = knowledge
            fileName = mp4File.name
        }

        // The file is queued only after init registered the callback. start then begins the
        // transfer and triggers onUploadStarted.
        uploader.addFile(path, info)

        uploader.start()

    }

    /**
     * Requests an upload address using the file's name, title, knowledge point and byte length. An
     * error or a null response goes to message 8194, and anything else continues to the SDK
     * upload.
     */
    fun uploadFile(
        teacherId: String,
        catalogId: String,
        videoTitle: String,
        knowledge: String,
        mp4File: File
    ) {

        apiCreateUploadAddress(mp4File.name, videoTitle, knowledge, mp4File.length()) { data, error ->

            if (error != null || data == null) {
                handler.obtainMessage(8194, error?.message ?: "请求上传地址出错！")
                    .sendToTarget()
                return@apiCreateUploadAddress
            }

            uploadVideoWithAliyunSDK(
                data,
                teacherId,
                catalogId,
                videoTitle,
                knowledge,
                mp4File
            )

        }

    }

    /**
     * Ignores null data, other request codes, non-OK results and empty path lists. Only the first
     * returned path is used.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        data?.let {

            if (requestCode == REQUEST_CODE_CHOOSE && resultCode == Activity.RESULT_OK) {
                Matisse.obtainPathResult(data).let { paths ->
                    if (paths == null || paths.isEmpty())
                        return

                    val videoPath = paths[0]
                    videoPreview.setUp(videoPath, File(videoPath).name)
                    // This tag is the path the upload click reads back.
                    videoPreview.tag = videoPath

                    videoPreviewContainer.visibility = View.VISIBLE
                    actionUploadVideo.visibility = View.VISIBLE

                }
            }
        }

    }

}

/**
 * File-private code shared by forResult and the onActivityResult check.
 */
private const val REQUEST_CODE_CHOOSE = 4096
