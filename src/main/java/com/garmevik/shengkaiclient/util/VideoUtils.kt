package com.garmevik.shengkaiclient.util

import android.content.Context
import android.media.MediaMetadataRetriever
import nl.bravobit.ffmpeg.ExecuteBinaryResponseHandler
import nl.bravobit.ffmpeg.FFmpeg
import java.io.File

/**
 * Re-encodes the video to an H.264/AAC mp4 in the cache dir, then hands that file to onSuccess, or
 * the failure to onFail.
 */
fun compress(file: File, context: Context, ffmpeg: FFmpeg, onSuccess: (File) -> Unit, onFail: (String) -> Unit) {
    val output = File(context.cacheDir, "${System.currentTimeMillis()}.mp4")
    val command = arrayOf(
        "-y", "-i", file.absolutePath,
        "-c:v", "libx264", "-preset", "veryfast", "-crf", "28", "-pix_fmt", "yuv420p",
        "-c:a", "aac", "-movflags", "+faststart",
        output.absolutePath
    )
    ffmpeg.execute(command, object : ExecuteBinaryResponseHandler() {
        override fun onSuccess(message: String?) = onSuccess.invoke(output)

        // message is ffmpeg's whole output; its last line says what went wrong.
        override fun onFailure(message: String?) = onFail.invoke("视频压缩失败：${message?.trim()?.lines()?.last()}")
    })
}

/**
 * "width", "height" (pixels) and "duration" (milliseconds) of the video; a value the file lacks is left out.
 */
fun getVideoProperties(path: String): Map<String, String> {
    val retriever = MediaMetadataRetriever()
    try {
        retriever.setDataSource(path)
        return mapOf(
            "width" to MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH,
            "height" to MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT,
            "duration" to MediaMetadataRetriever.METADATA_KEY_DURATION
        ).mapNotNull { (name, key) -> retriever.extractMetadata(key)?.let { name to it } }.toMap()
    } finally {
        retriever.release()
    }
}
