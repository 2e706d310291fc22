package com.garmevik.shengkaiclient.teacher.ui.my

/**
 * File-private, so the same-named constant in UploadFragment (0x1000, also 4096) does not clash.
 */
private const val REQUEST_CODE_CHOOSE = 4096
