/*
 * Wraps OkHttp in two shared clients. Both allow 10 seconds to connect; the first lets reads and
 * writes run for 60 seconds, the second for 30 minutes. The GET helpers build a request from a URL
 * and a header map and run it synchronously on one client or the other. downloadFile streams the
 * body of a long GET to disk. Callers of doHttp, doLongHttp, doGet and doLongGet own the returned
 * Response and must close it.
 */
package com.tencent.bk.devops.atom.task.utils

import com.tencent.bk.devops.atom.exception.AtomException
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

object OkhttpUtils {

    val jsonMediaType = "application/json; charset=utf-8".toMediaType()

    private val okHttpClient = OkHttpClient.Builder()
        .connectTimeout(10L, TimeUnit.SECONDS)
        .readTimeout(60L, TimeUnit.SECONDS)
        .writeTimeout(60L, TimeUnit.SECONDS)
        .build()

    // for transfers and listings that may take long
    private val longHttpClient = OkHttpClient.Builder()
        .connectTimeout(10L, TimeUnit.SECONDS)
        .readTimeout(30L, TimeUnit.MINUTES)
        .writeTimeout(30L, TimeUnit.MINUTES)
        .build()

    fun doHttp(request: Request): Response = okHttpClient.newCall(request).execute()

    fun doLongHttp(request: Request): Response = longHttpClient.newCall(request).execute()

    fun doGet(url: String, headers: Map<String, String> = emptyMap()): Response =
        doHttp(buildGet(url, headers))

    fun doLongGet(url: String, headers: Map<String, String> = emptyMap()): Response =
        doLongHttp(buildGet(url, headers))

    fun downloadFile(url: String, destPath: File) = downloadFile(url, destPath, emptyMap())

    /**
     * Writes the answer's body to destPath, creating its folder; an unsuccessful answer throws.
     */
    fun downloadFile(url: String, destPath: File, headers: Map<String, String>) {
        // use closes the response, and with it the connection, even when the status check below
        // throws.
        doLongGet(url, headers).use { response ->
            if (!response.isSuccessful) {
                // Any non-2xx status, such as 404, fails the step with the URL, code and message.
                throw AtomException("下载文件失败($url): ${response.code} ${response.message}")
            }
            // Creates missing parent folders; a bare file name has no parent, so this step is
            // skipped.
            destPath.parentFile?.mkdirs()
            // copyTo streams in buffers, so a large file is never held in memory at once.
            response.body!!.byteStream().use { input ->
                destPath.outputStream().use { output -> input.copyTo(output) }
            }
        }
    }

    private fun buildGet(url: String, headers: Map<String, String>): Request {
        val builder = Request.Builder().url(url).get()
        // header() sets a single value per name, unlike addHeader().
        headers.forEach { (name, value) -> builder.header(name, value) }
        return builder.build()
    }
}
