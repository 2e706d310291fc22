package com.garmevik.shengkaiclient.util

import android.content.Context
import com.garmevik.shengkaiclient.R
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXTextObject
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

object WechatShareUtil {
    private lateinit var api: IWXAPI

    /**
     * Called once at start-up; the app id is the string resource wechat_app_id.
     */
    fun wechatRegisterApp(context: Context) {
        val appId = context.getString(R.string.wechat_app_id)
        api = WXAPIFactory.createWXAPI(context, appId, true).also { it.registerApp(appId) }
    }

    /**
     * Sends txt to a WeChat chat: as text, or, with a shareTitle, as a link to the url txt under that title.
     * Closes the loading dialog the caller may have shown.
     */
    fun share(context: Context, txt: String, shareTitle: String? = null) {
        val message = if (shareTitle == null) {
            WXMediaMessage(WXTextObject(txt)).apply { description = txt }
        } else {
            WXMediaMessage(WXWebpageObject(txt)).apply { title = shareTitle }
        }
        val req = SendMessageToWX.Req().apply {
            transaction = "share${System.currentTimeMillis()}"
            this.message = message
            scene = SendMessageToWX.Req.WXSceneSession
        }
        val sent = api.sendReq(req)
        hideLoadingDialog()
        if (!sent) toast("分享失败，请确认已安装微信！")
    }
}
