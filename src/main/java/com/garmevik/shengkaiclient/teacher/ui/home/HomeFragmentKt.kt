package com.garmevik.shengkaiclient.teacher.ui.home

/**
 * The only message code mHandler acts on; any other is left unhandled.
 */
internal const val MSG_LOAD_COURSE_LIST = 0x1000
