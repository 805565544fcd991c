/*
 * Implements ArchiveSDKApi over an Artifactory-style HTTP API. getFileDownloadUrls fetches one
 * deep listing of the build repository and filters its URIs locally with a glob, and
 * downloadCustomizeFile fetches a single URI into a local file. Request building, sending and
 * downloading come from AbstractBuildResourceApi.
 */
package com.tencent.bk.devops.atom.task.api.archive

import com.tencent.bk.devops.atom.task.pojo.JFrogFileInfoList
import com.tencent.bk.devops.atom.utils.json.JsonUtil

import java.io.File
import java.nio.file.FileSystems
import java.nio.file.Paths

import org.slf4j.LoggerFactory

class ArchiveResourceJfrogApi : AbstractBuildResourceApi(), ArchiveSDKApi {
    private val logger = LoggerFactory.getLogger(ArchiveResourceJfrogApi::class.java)

    override fun getFileDownloadUrls(userId: String, projectId: String, customFilePath: String): List<String> {
        var responseContent = ""
        val result = ArrayList<String>()
        var jFrogFileInfoList: JFrogFileInfoList? = null
        try {
            // The listing request is the same for every pattern; the pattern is applied only
            // afterwards, to the parsed result.
            val listFilesUrl = "/artifactory/custom/api/build/?list&deep=1&listFolders=1"
            val request = buildGet(listFilesUrl)
            logger.info("url ${request.url}")
            responseContent = request(request, "获取仓库文件失败")
            logger.info("responseContent:$responseContent")
            jFrogFileInfoList = JsonUtil.fromJson(responseContent, JFrogFileInfoList::class.java)
        } catch (e: Exception) {
            // The raw response is logged before rethrowing, so a failed request or unparsable JSON
            // can be diagnosed.
            logger.info("get archive files fail :\n$responseContent")
            throw e
        }
        logger.info("scan file($customFilePath) in repo...")
        val matcher = FileSystems.getDefault().getPathMatcher("glob:$customFilePath")
        // A null parse result or file list gives an empty list rather than an error.
        jFrogFileInfoList?.files?.forEach { jfrogFile ->
            if (matcher.matches(Paths.get(jfrogFile.uri.removePrefix("/")))) {
                logger.info("filepath:${jfrogFile.uri}")
                result.add(jfrogFile.uri)
            }
        }
        return result
    }

    override fun downloadCustomizeFile(userId: String, projectId: String, uri: String, destPath: File) {
        val url = "/artifactory/custom/download/build/$uri"
        val request = buildGet(url)
        logger.info(request.url.toString())
        download(request, destPath)
    }
}
