/*
 * Volley POST request that sends one file as a multipart form body with a Bearer token read from
 * the stored login. It hands the reply to the listener as a UTF-8 string. The multipart entity is
 * built once at construction and serialized each time getBody runs. The random boundary set on the
 * builder is the same one reported in the content type, so the server can split the parts.
 */
package com.garmevik.shengkaiclient.util

import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.VolleyLog
import com.android.volley.toolbox.HttpHeaderParser
import com.garmevik.shengkaiclient.MainApplication

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.nio.charset.Charset
import java.util.UUID

import org.apache.http.Consts
import org.apache.http.entity.ContentType
import org.apache.http.entity.mime.MultipartEntityBuilder

/**
 * 上传图片的请求类
 */
class ImageUploadRequest(
        url: String,
        val imageFile: File,
        val listener: Response.Listener<String>,
        errorListener: Response.ErrorListener?) :
        Request<String>(Method.POST, url, errorListener) {
    private val mBuilder: MultipartEntityBuilder = MultipartEntityBuilder.create()
    /**
     * Used both in the builder and in getBodyContentType; the two must match.
     */
    private val mBoundary: String = UUID.randomUUID().toString()

    /**
     * The token is read on each call. Only the header names are printed.
     */
    override fun getHeaders(): MutableMap<String, String> {
        val token = readLoginToken(MainApplication.context)
        val headers = mutableMapOf<String, String>()
        headers["Authorization"] = "Bearer $token"
        headers["Accept"] = "application/json"
        println("ImageUploadRequest.getHeaders=${headers.keys}")
        return headers
    }

    /**
     * Runs after mBuilder and mBoundary are initialized, because Kotlin runs initializers in
     * declaration order. Moving it above them would use them before they are set.
     */
    init {
        buildMultipartEntity()
    }

    private fun buildMultipartEntity() {
        // The single part is named "file" and carries the file's own name.
        mBuilder.addBinaryBody(
                "file",
                imageFile,
                ContentType.create("multipart/form-data", Consts.UTF_8),
                imageFile.name
        )

        mBuilder.setLaxMode().setBoundary(mBoundary).setCharset(Charset.forName("UTF-8"))
    }

    override fun getBodyContentType(): String = "multipart/form-data; boundary=$mBoundary"

    override fun getBody(): ByteArray {
        val bos = ByteArrayOutputStream()
        // On IOException the request fails with that error instead of sending a short body.
        try {
            mBuilder.build().writeTo(bos)
        } catch (e: IOException) {
            VolleyLog.e("IOException writing to ByteArrayOutputStream bos, building the multipart request.")
            throw VolleyError(e)
        }

        return bos.toByteArray()
    }

    /**
     * A null response or a decoding failure becomes an error response instead of throwing.
     */
    override fun parseNetworkResponse(response: NetworkResponse?): Response<String> {
        return try {
            Response.success(
                    String(response!!.data, Charset.forName("utf-8")), HttpHeaderParser.parseCacheHeaders(response)
            )
        } catch (e: Exception) {
            Response.error(VolleyError(e))
        }
    }

    override fun deliverResponse(response: String) {
        listener.onResponse(response)
    }
}
