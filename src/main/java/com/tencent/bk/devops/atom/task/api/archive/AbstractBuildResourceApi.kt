package com.tencent.bk.devops.atom.task.api.archive

import com.tencent.bk.devops.atom.api.BaseApi
import com.tencent.bk.devops.atom.task.utils.OkhttpUtils
import java.io.File
import okhttp3.Request

/**
 * Build-side repository calls: requests go through the gateway as the running build.
 */
abstract class AbstractBuildResourceApi : BaseApi() {

    /**
     * Saves the answer's body to destPath; an unsuccessful answer throws.
     */
    protected fun download(request: Request, destPath: File) {
        val headers = request.headers.associate { it.first to it.second }
        OkhttpUtils.downloadFile(request.url.toString(), destPath, headers)
    }
}
