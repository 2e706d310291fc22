/*
 * Keeps the process-wide Context in a companion field and creates the shared NetworkUtils at
 * startup, exposing it through the top-level lazy httpUtils.
 */
package com.garmevik.shengkaiclient

import android.app.Application
import android.content.Context
import com.garmevik.shengkaiclient.util.NetworkUtils
import com.garmevik.shengkaiclient.util.WechatShareUtil

class MainApplication : Application() {

    companion object {
        private var mainApplication: Context? = null
        /**
         * Throws NullPointerException if read before onCreate has run.
         */
        val context: Context get() = mainApplication!!
    }

    override fun onCreate() {
        super.onCreate()
        mainApplication = this
        // Must run before anything reads httpUtils. Reading the lateinit field earlier throws.
        networkUtilsInstance = NetworkUtils.getInstance(this)
        WechatShareUtil.wechatRegisterApp(this)
    }

    override fun onTerminate() {
        httpUtils.clearRequestQueue()
        super.onTerminate()
    }

}

private lateinit var networkUtilsInstance: NetworkUtils

/**
 * The lazy delegate reads the lateinit value on first access and returns that cached instance
 * afterwards.
 */
val httpUtils by lazy { networkUtilsInstance }
