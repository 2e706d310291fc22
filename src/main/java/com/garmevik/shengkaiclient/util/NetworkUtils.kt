package com.garmevik.shengkaiclient.util

import android.content.Context
import android.util.Log
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.garmevik.shengkaiclient.MainApplication
import java.io.File

class NetworkUtils constructor(context: Context) {

    /**
     * Created on first use and bound to the application context, so the singleton never holds an
     * Activity.
     */
    private val requestQueue: RequestQueue by lazy { Volley.newRequestQueue(context.applicationContext) }

    fun <T> addToRequestQueue(req: Request<T>) {
        requestQueue.add(req)
        Log.d("NetworkUtils", "[${methodMap[req.method]}] ${req.url}")
    }

    fun clearRequestQueue() {
        requestQueue.cache.clear()
        // Cache is cleared first, then the always-true filter cancels every queued or in-flight
        // request.
        requestQueue.cancelAll { true }
    }

    fun post(
        url: String,
        headers: MutableMap<String, String> = mutableMapOf(),
        params: MutableMap<String, String> = mutableMapOf(),
        callback: (String?, VolleyError?) -> Unit
    ) {
        val stringRequest = object : StringRequest(
            Method.POST, url,
            Response.Listener<String> { response ->
                Log.d("NetworkUtils", "[$url] ->【$response】")
                callback.invoke(response, null)
            },
            Response.ErrorListener { error ->
                error.printStackTrace()
                // A non-empty error body replaces Volley's error with one whose message is that
                // body text, so the status code is no longer passed on; an empty or missing body
                // passes the original error.
                val data = error.networkResponse?.data
                if (data != null) {
                    val msg = String(data)
                    if (msg.isNotEmpty()) {
                        Log.e("NetworkUtils", "[$url] -> $msg")
                        callback.invoke(null, VolleyError(msg))
                    } else {
                        Log.e("NetworkUtils", "[$url] -> ${error.message.toString()}")
                        callback.invoke(null, error)
                    }
                } else {
                    Log.e("NetworkUtils", "[$url] -> ${error.message.toString()}")
                    callback.invoke(null, error)
                }
            }
        ) {
            override fun getHeaders(): MutableMap<String, String> {
                headers.forEach {
                    // Keep the bearer token out of the log
                    val value = if (it.key.equals("Authorization", ignoreCase = true)) "***" else it.value
                    Log.d("NetworkUtils", "Headers[${it.key}]=[$value]")
                }
                // Returned as given, so callers' map entries become the request headers.
                return headers
            }

            override fun getParams(): MutableMap<String, String> {
                params.forEach {
                    Log.d("NetworkUtils", "Params[${it.key}]=[${it.value}]")
                }
                return params
            }
        }
        addToRequestQueue(stringRequest)
    }

    fun postJwt(
        url: String,
        params: MutableMap<String, String> = mutableMapOf(),
        callback: (String?, VolleyError?) -> Unit
    ) {
        post(
            url,
            headers = mutableMapOf("Authorization" to "Bearer ${readLoginToken(MainApplication.context)}"),
            params = params
        ) { it, error ->
            if (error != null || it == null) {
                callback.invoke(null, error)
            } else {
                callback.invoke(it, null)
            }
        }
    }

    /**
     * Inline and reified so T::class.java is usable for Gson; the callback is noinline because the
     * response lambda captures it.
     */
    inline fun <reified T> postJSONObject(
        url: String,
        params: MutableMap<String, String> = mutableMapOf(),
        noinline callback: (T?, VolleyError?) -> Unit
    ) {
        post(
            url,
            headers = mutableMapOf("Authorization" to "Bearer ${readLoginToken(MainApplication.context)}"),
            params = params
        ) { it, error ->
            if (error != null || it == null) {
                callback.invoke(null, error)
            } else {
                callback.invoke(gson.fromJson(it, T::class.java), null)
            }
        }
    }

    inline fun <reified T> uploadFile(
        url: String,
        file: File,
        noinline callback: (T?, VolleyError?) -> Unit
    ) {
        // Unlike post(), no Authorization header is added here.
        val imageUploadRequest = ImageUploadRequest(
            url,
            file,
            Response.Listener {
                Log.d("NetworkUtils", "[$url] ->【$it】")
                callback.invoke(gson.fromJson(it, T::class.java), null)
            },
            Response.ErrorListener {
                it.printStackTrace()
                callback.invoke(null, it)
            }
        )
        addToRequestQueue(imageUploadRequest)
    }

    companion object {
        /**
         * Maps Volley's Request.Method codes to names for logging only; -1 is the deprecated
         * GET-or-POST code.
         */
        private val methodMap = mapOf(
            -1 to "GET/POST",
            0 to "GET",
            1 to "POST",
            2 to "PUT",
            3 to "DELETE",
            4 to "HEAD",
            5 to "OPTIONS",
            6 to "TRACE",
            7 to "PATCH"
        )

        @Volatile
        private var INSTANCE: NetworkUtils? = null

        /**
         * Double-checked locking; only the first caller's context is used, and later contexts are
         * ignored.
         */
        fun getInstance(context: Context) =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: NetworkUtils(context).also { INSTANCE = it }
            }
    }

}
