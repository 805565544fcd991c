/*
 * Downloads a Helm chart from the artifact repository into the build workspace. execute builds a
 * Basic-auth header from the task parameters, asks BkrepoResourceApi for the library host,
 * composes the chart URL from it, and saves the file under the package name.
 */
package com.tencent.bk.devops.atom.task

import com.tencent.bk.devops.atom.api.BkrepoResourceApi
import com.tencent.bk.devops.atom.task.pojo.AtomParam
import com.tencent.bk.devops.atom.task.utils.OkhttpUtils
import java.io.File
import okhttp3.Credentials
import org.slf4j.LoggerFactory

class HelmPullTask {
    companion object {
        private const val authorization = "Authorization"
        private val logger = LoggerFactory.getLogger(HelmPullTask::class.java)
    }

    // Basic-auth header; missing credentials are sent as empty strings
    private fun makeCredential(username: String?, password: String?): MutableMap<String, String> {
        return mutableMapOf(Pair(authorization, Credentials.basic(username?:"", password?:"")))
    }

    fun execute(param: AtomParam) {
        val header = makeCredential(param.username, param.password)

        val bkrepoInfo = BkrepoResourceApi().bkrepoInfo()
        val libraryHost = bkrepoInfo.data.libraryHost
        // For project p, repo r and package c-1.0.tgz this yields
        // <libraryHost>/helm/p/r/charts/c-1.0.tgz.
        val pullUrl = "$libraryHost/helm/${param.projectCode}/${param.repoName}/charts/${param.packageName}"

        val file = File(param.bkWorkspace, param.packageName)
        OkhttpUtils.downloadFile(pullUrl, file, header)
        logger.info("pull package from repo ${param.repoName} --> ${param.packageName} success!")
    }
}
