/*
 * Finds, downloads, grades and promotes build artifacts through a coding-repo service reached via
 * the SDK gateway host, in either a "pipeline" or a "custom" repository. Matching posts a search
 * for one folder, then filters the returned entry names locally with a glob. For the pipeline
 * repository, the pipeline's name is first fetched from the process service to build the folder
 * path. Level lookup and promotion share one query builder and one response check, which throws
 * AtomException on an HTTP failure or a not-ok Result.
 */
package com.tencent.bk.devops.atom.task.api

import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.tencent.bk.devops.atom.api.SdkEnv
import com.tencent.bk.devops.atom.exception.AtomException
import com.tencent.bk.devops.atom.pojo.AtomBaseParam
import com.tencent.bk.devops.atom.pojo.Result
import com.tencent.bk.devops.atom.task.pojo.ArtifactLevel
import com.tencent.bk.devops.atom.task.pojo.ArtifactResponse
import com.tencent.bk.devops.atom.task.pojo.AtomParam
import com.tencent.bk.devops.atom.task.pojo.CIArtifactSearchReq
import com.tencent.bk.devops.atom.task.pojo.FileTypeEnum
import com.tencent.bk.devops.atom.task.pojo.PackageInstance
import com.tencent.bk.devops.atom.task.utils.OkhttpUtils
import com.tencent.bk.devops.atom.utils.json.JsonUtil
import java.io.File
import java.net.URLEncoder
import java.nio.file.FileSystems
import java.nio.file.Paths
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.slf4j.LoggerFactory

object ArchiveGetApi {

    /**
     * 匹配devops仓库中的文件
     * @param customFilePath 文件路径表达式
     * @return 匹配到的文件路径列表
     */
    fun getFileDownloadUrl(
        param: AtomBaseParam,
        fileType: FileTypeEnum, // 区分流水线仓库或自定义仓库
        customFilePath: String? // 文件路径
    ): List<String> {
        // 规范路径
        val customFilePathFixed = "/" + customFilePath!!.removePrefix("./").removePrefix("/")
        // 文件名
        val fileName = getFileName(customFilePathFixed)
        val (devopsRepo, devopsPath, devopsRegex) = if (fileType == FileTypeEnum.BK_ARCHIVE) {
            val buildNo = param.pipelineBuildNum
            Triple(
                "pipeline",
                "pipeline/${getPipelineName(param)}/$buildNo",
                "/pipeline/${getPipelineName(param)}/$buildNo/${customFilePathFixed.removePrefix("/")}"
            )
        } else {
            Triple(
                "custom",
                getParentFolder(customFilePathFixed).removePrefix("/").removePrefix("./"),
                customFilePathFixed
            )
        }

        // 匹配文件列表
        val url = SdkEnv.getGatewayHost() + "/ms/coding/api/service/coding-repo/search-by-path?userId=${param.pipelineStartUserId}"
        logger.info("matchFiles, filePath[$devopsPath], fileName[$fileName], realPath[$devopsRegex]")
        // The search is scoped only by folder and repository; the glob below decides which
        // returned entries are kept.
        val body = CIArtifactSearchReq(
            fullPath = devopsPath,
            projectCode = param.projectName,
            repository = listOf(devopsRepo)
        )
        val request = Request.Builder().url(url)
            .post(
                JsonUtil.toJson(body).toRequestBody("application/json".toMediaTypeOrNull())
            ).build()
        // use closes the response, and a non-success HTTP status throws before the body is parsed.
        val resultPojo: Result<*> = OkhttpUtils.doHttp(request).use {
            if (!it.isSuccessful) {
                throw AtomException("\u83b7\u53d6\u4e0b\u8f7d\u5730\u5740\u5931\u8d25")
            }
            val responseStr = it.body?.string()
            logger.info("\u62ff\u5230\u7684\u7ed3\u679c\u4e3a:$responseStr")
            JsonUtil.fromJson(responseStr, Result::class.java)
        }
        // data is serialized and parsed again because Result was read with a raw class; this gives
        // the typed ArtifactResponse, and a null data throws.
        val artifactResponse = JsonUtil.fromJson(
            JsonUtil.toJson(resultPojo.data!!),
            object : TypeReference<ArtifactResponse<PackageInstance>>() {}
        )
        val fileList = mutableListOf<String>()
        // 文件名匹配
        val matcher = FileSystems.getDefault().getPathMatcher("glob:$devopsRegex")
        // Each name gets a leading "/" so it lines up with the glob, which always starts with "/";
        // the names are returned exactly as the service sent them.
        artifactResponse.instanceSet.forEach { packageInstance ->
            if (matcher.matches(Paths.get("/${packageInstance!!.name}"))) {
                fileList.add(packageInstance.name)
            }
        }
        return fileList
    }


    /**
     * uri is appended to fullPath as given, without the URL encoding that artifactQuery applies.
     */
    fun downloadCustomizeFile(param: AtomBaseParam, uri: String, destPath: File) {
        val downloadUrl =
            SdkEnv.getGatewayHost() + "/ms/coding/api/service/coding-repo/download?userId=${param.pipelineStartUserId}&projectCode=${param.projectName}&repository=custom" +
                "&fullPath=${uri}"
        logger.info("\u6587\u4ef6\u8def\u5f84\uff1a$uri")
        OkhttpUtils.downloadFile(downloadUrl, destPath)
    }


    /**
     * The repository path is built from the destination file's name alone, placed directly under
     * /pipeline/<name>/<buildNo>.
     */
    fun downloadPipelineFile(param: AtomBaseParam, destPath: File) {
        val buildNo = param.pipelineBuildNum
        val pipelineName = getPipelineName(param)
        val repoPath = "/pipeline/${pipelineName}/$buildNo/${destPath.name}"
        logger.info("\u6587\u4ef6\u8def\u5f84\uff1a$repoPath")
        val downloadUrl =
            SdkEnv.getGatewayHost() + "/ms/coding/api/service/coding-repo/download?userId=${param.pipelineStartUserId}&projectCode=${param.projectName}&repository=pipeline" +
                "&fullPath=${repoPath}"
        OkhttpUtils.downloadFile(downloadUrl, destPath)
    }

    /**
     * Reads the artifact's current level and the levels it can be promoted to.
     */
    fun getArtifactLevel(param: AtomParam, fileUrl: String): ArtifactLevel {
        // codingRepoCall has already rejected not-ok answers, so only data is returned.
        val url = SdkEnv.getGatewayHost() + "/ms/coding/api/service/coding-repo/artifact-level?" +
            artifactQuery(param, fileUrl)
        val request = Request.Builder().url(url).get().build()
        val responseStr = codingRepoCall(request, "获取制品等级失败")
        return JsonUtil.fromJson(responseStr, object : TypeReference<Result<ArtifactLevel>>() {}).data
    }

    /**
     * Promotes the artifact to its next level.
     */
    fun artifactUpgrade(param: AtomParam, fileUrl: String) {
        val url = SdkEnv.getGatewayHost() + "/ms/coding/api/service/coding-repo/artifact-upgrade?" +
            artifactQuery(param, fileUrl)
        // OkHttp requires a body for POST, so an empty body with no media type is sent.
        val request = Request.Builder().url(url).post("".toRequestBody(null)).build()
        codingRepoCall(request, "制品晋级失败")
    }

    private fun artifactQuery(param: AtomParam, fileUrl: String): String {
        // isPipeline picks the repository, and fullPath is URL-encoded as UTF-8.
        val repository = if (param.isPipeline()) "pipeline" else "custom"
        return "userId=${param.pipelineStartUserId}&projectCode=${param.projectName}&repository=$repository" +
            "&fullPath=${URLEncoder.encode(fileUrl, "UTF-8")}"
    }

    /**
     * A failed call, or an answer with a non-zero status, throws with the server's message.
     */
    private fun codingRepoCall(request: Request, errorMessage: String): String {
        OkhttpUtils.doHttp(request).use {
            val responseStr = it.body?.string()
            if (!it.isSuccessful) {
                throw AtomException(errorMessage)
            }
            // A successful HTTP status still fails when the Result is not ok, with the server
            // message appended to errorMessage.
            val resultPojo = JsonUtil.fromJson(responseStr, Result::class.java)
            if (resultPojo.isNotOk) {
                throw AtomException("$errorMessage: ${resultPojo.message}")
            }
            return responseStr!!
        }
    }

    /**
     * Removes one trailing slash, then cuts the last segment but keeps the slash before it:
     * "/a/b/c.txt" gives "/a/b/", and "/file" gives "/".
     */
    private fun getParentFolder(path: String): String {
        var tmpPath = path
        if (tmpPath.endsWith("/")) {
            tmpPath = tmpPath.removeSuffix("/")
        }
        return tmpPath.removeSuffix(
            getFileName(
                tmpPath
            )
        )
    }

    /**
     * Removes one trailing slash and keeps the piece after the last "/": "/a/b/" gives "b", and a
     * string with no slash comes back whole.
     */
    private fun getFileName(path: String): String {
        val removeRegexPath = path.removeSuffix("/")
        val pathList = removeRegexPath.split("/")

        // 取最后一个路径为文件名
        return pathList.last()
    }

    /**
     * Reads data from the pipeline model response as a map and returns its "name" entry; the cast
     * throws if the entry is missing or is not a string.
     */
    private fun getPipelineName(param: AtomBaseParam): String {
        val url = SdkEnv.getGatewayHost() + "/ms/process/api/service/pipelines" +
            "/${param.pipelineId}/model?projectId=${param.projectName}"
        val request = Request.Builder().url(url).get().build()
        OkhttpUtils.doHttp(request).use {
            val responseString = it.body?.string()
            val resultPojo: Result<*> = jacksonObjectMapper().readValue(responseString, Result::class.java)
            return JsonUtil.fromJson(
                JsonUtil.toJson(resultPojo.data),
                Map::class.java
            )["name"] as String
        }
    }

    private val logger = LoggerFactory.getLogger(ArchiveGetApi::class.java)
}
