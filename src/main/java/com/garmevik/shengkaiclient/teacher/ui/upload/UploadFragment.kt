package com.garmevik.shengkaiclient.teacher.ui.upload

/**
 * Message codes for uploadRespondHandler. Values are distinct, so each maps to exactly one branch
 * of handleMessage.
 */
private const val MSG_UPLOAD_STARTED: Int = 0x2000
private const val MSG_UPLOAD_SUCCEED: Int = 0x2001
private const val MSG_UPLOAD_FAILED: Int = 0x2002
private const val MSG_UPLOAD_PROGRESS: Int = 0x2003
private const val MSG_FETCH_COURSE_CATALOG: Int = 0x2200

class UploadFragment : Fragment(), View.OnClickListener {

    private var lastUploadData: SKVideoData? = null

    @SuppressLint("HandlerLeak")
    private val uploadRespondHandler = object : Handler() {
        override fun handleMessage(msg: Message?) {
            msg?.let {
                when (it.what) {
                    // Progress arrives in obj as an Int. Any other type is ignored.
                    MSG_UPLOAD_PROGRESS -> {
                        (it.obj as? Int)?.let { p ->
                            seekbar_upload_progress.progress = p
                            // Zero-padded to two digits, e.g. p=5 gives "05%" and p=100 gives
                            // "100%".
                            text_upload_progress.text = "%02d%%".format(p)
                            Log.e(UPLOAD_TAG, "p=$p")
                        }
                    }
                    MSG_UPLOAD_STARTED -> {
                        Log.e(UPLOAD_TAG, "开始上传数据到服务器")
                        seekbar_upload_progress.progress = 0
                        text_upload_progress.text = "00%"
                    }
                    MSG_UPLOAD_SUCCEED -> {
                        Log.e(UPLOAD_TAG, "数据上传成功")
                        onUploadFinished()
                    }
                    MSG_UPLOAD_FAILED -> {
                        Log.e(UPLOAD_TAG, "数据上传失败")
                    }
                    MSG_FETCH_COURSE_CATALOG -> {
                        onFetchedCourseCatalog()
                    }
                }
            }
        }
    }

    /**
     * 当课程分类数据获取成功后
     */
    private fun onFetchedCourseCatalog() {

    }

    /**
     * 当数据上传成功之后
     */
    private fun onUploadFinished() {

    }

    private var _id: String? = null
    private var _catalogs: List<Catalog>? = null
    private var _stages: List<Stage>? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the view to the container
        // itself.
        return inflater.inflate(R.layout.fragment_upload, container, false)
    }

    override fun onStop() {
        super.onStop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        text_catalog_container.setOnClickListener(this)
        text_stage_container.setOnClickListener(this)
        btn_start_upload.setOnClickListener(this)

        toolbar.title = "视频上传/${activity?.getString(R.string.export_data_name)}"

        // The two loads run independently, so either callback may finish first.
        loadAllCatalogs()
        loadAllStages()
    }

    /**
     * 加载所有的学段
     */
    private fun loadAllStages() {
        val rsc = object : RequestCallback<List<Stage>> {
            override fun onSucc(status: Int, t: List<Stage>?) {
                Log.e("loadAllStages", "status=$status data=${Gson().toJson(t)}")
                // Callbacks may arrive off the main thread, so view updates are posted. If the
                // fragment is detached, activity is null and the result is dropped.
                activity?.runOnUiThread {
                    _stages = t
                    // The first stage is shown as the default. A null or empty list shows the
                    // placeholder.
                    text_stage_text.text = if (t.isNullOrEmpty()) "无可选项" else t?.get(0)?.codeName
                }
            }

            override fun onFail(status: Int, data: Any?) {
                Log.e("loadAllStages", "status=$status data=$data")
                activity?.runOnUiThread {
                    text_stage_text.text = "载入数据出错"
                }
            }
        }
        DataHandler.stageApi.getStages(rsc)
    }

    /**
     * 加载所有的课程分类
     */
    private fun loadAllCatalogs() {
        val rcc = object : RequestCallback<List<Catalog>> {
            override fun onSucc(status: Int, data: List<Catalog>?) {
                Log.e("loadAllCatalogs", "status=$status data=${Gson().toJson(data)}")
                activity?.runOnUiThread {
                    _catalogs = data
                    // The first catalog is shown as the default. A null or empty list shows the
                    // placeholder.
                    text_catalog_text.text = if (data.isNullOrEmpty()) "无可选项" else data?.get(0)?.name
                }
            }

            override fun onFail(status: Int, data: Any?) {
                Log.e("loadAllCatalogs", "status=$status data=$data")
                activity?.runOnUiThread {
                    text_catalog_text.text = "载入数据出错"
                }
            }
        }
        DataHandler.coursesApi.getAllCatalogs(rcc)
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.text_catalog_container -> {
                // While _catalogs is null, the dialog lists one placeholder item. Every catalog
                // name must be non-null or the !! throws.
                activity?.showDialogWithTextItems(
                    R.string.upload_catalog_hint,
                    _catalogs?.map { it.name!! }?.toTypedArray() ?: arrayOf("无可选项"),
                    object : BaseMaterialDialog.ListCallback {
                        override fun invoke(
                            dialog: BaseMaterialDialog,
                            itemView: View,
                            selectedIndex: Int,
                            selectedName: String
                        ) {
                            // Picking the placeholder item changes nothing, because there is no
                            // catalog to index.
                            if (_catalogs.isNullOrEmpty()) {
                                return
                            }
                            text_catalog_text.text = _catalogs!![selectedIndex].name
                        }
                    }
                )
            }
            R.id.text_stage_container -> {
                activity?.showDialogWithTextItems(
                    R.string.upload_stage_type_hint,
                    _stages?.map { it.codeName!! }?.toTypedArray() ?: arrayOf("无可选项"),
                    object : BaseMaterialDialog.ListCallback {
                        override fun invoke(
                            dialog: BaseMaterialDialog,
                            itemView: View,
                            selectedIndex: Int,
                            selectedName: String
                        ) {
                            // Same placeholder guard as for catalogs.
                            if (_stages.isNullOrEmpty()) {
                                return
                            }
                            text_stage_text.text = _stages!![selectedIndex].codeName
                        }
                    }
                )
            }
            R.id.btn_start_upload -> {
                activity?.showDialogWithInputboxItems("视频上传", "请输入视频开堂名称") { dlg, input ->
                    text_message_textview.text = "视频上传中，请稍等"
                    // Disabled before the upload starts, so repeated taps cannot start a second
                    // upload.
                    btn_start_upload.isEnabled = false
                    btn_start_upload.isClickable = false
                    activity?.let {
                        val mSKVideoAPI = SKVideoAPI.getInstance(it)
                        // An upload starts only when arguments supplied video data.
                        lastUploadData?.run {
                            doAsync {
                                // Runs on a background thread. It needs _stages and _catalogs
                                // loaded and non-empty. A null result means failure, and the
                                // outcome goes through the handler because views cannot be touched
                                // here.
                                if (mSKVideoAPI.uploadVideoData(this@run, input.toString(), this@UploadFragment, _stages!![0].code!!, _id, _catalogs!![0].name!!) === null) {
                                    uploadRespondHandler.sendMessage(Message().apply {
                                        what = MSG_UPLOAD_FAILED
                                    })
                                } else {
                                    uploadRespondHandler.sendMessage(Message().apply {
                                        what = MSG_UPLOAD_SUCCEED
                                    })
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // If there are no arguments, lastUploadData and _id stay null.
        arguments?.let {
            lastUploadData = it.getParcelable(Constant.PASS_PARCELABLE_DATA)
            _id = it.getString(Constant.PASS_INT_DATA)
        }

        // The message is queued, not handled inline, so the progress reset runs on a later pass of
        // the main loop.
        uploadRespondHandler.sendEmptyMessage(MSG_UPLOAD_STARTED)

    }

}

private const val UPLOAD_TAG = "VideoUpload"
private const val REQUEST_CODE_CHOOSE = 0x1000
