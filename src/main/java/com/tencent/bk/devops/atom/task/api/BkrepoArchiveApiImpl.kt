/*
 * Downloads build artifacts from a generic repository into a workspace folder. downloadFiles
 * splits a comma-separated list of glob patterns and handles each one in turn. For each pattern,
 * getAllFiles lists repository nodes: the whole build folder for the pipeline repository, or only
 * the pattern's parent folder for the custom repository. getFileDownloadUrls keeps the full paths
 * that match the glob, and each match is downloaded into the workspace. The repository host and
 * the basic-auth header come from one lazily fetched BkrepoInfo, which every request shares. The
 * returned FileData holds the incoming count plus the number of downloads, along with their paths
 * and files.
 */
package com.tencent.bk.devops.atom.task.api

import com.tencent.bk.devops.atom.task.exception.ClientException
import com.tencent.bk.devops.atom.task.pojo.BkRepoFileData
import com.tencent.bk.devops.atom.task.pojo.FileData
import com.tencent.bk.devops.atom.task.pojo.InnerJobParam
import com.tencent.bk.devops.atom.task.pojo.FileTypeEnum
import com.tencent.bk.devops.atom.task.pojo.FileTypeEnum.BK_ARCHIVE
import com.tencent.bk.devops.atom.task.pojo.FileTypeEnum.BK_CUSTOM
import com.tencent.bk.devops.atom.task.utils.OkhttpUtils
import com.tencent.bk.devops.atom.utils.json.JsonUtil
import okhttp3.Credentials
import org.slf4j.LoggerFactory
import java.io.File
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.file.FileSystems
import java.nio.file.Path
import java.nio.file.Paths

class BkrepoArchiveApiImpl : ArchiveApi {

    companion object {
        private const val generic = "generic"
        private const val repository = "repository"
        private const val authorization = "Authorization"
    }

    /**
     * The info is fetched on first access, so constructing this class makes no network call.
     */
    private val bkrepoInfo by lazy {
        ArtifactResourceApi().bkrepoInfo()
    }

    private val libraryHost by lazy {
        bkrepoInfo.libraryHost
    }

    private val credentialHeaders by lazy {
        makeCredential(
            username = bkrepoInfo.username,
            password = bkrepoInfo.password
        )
    }

    private val logger = LoggerFactory.getLogger(BkrepoArchiveApiImpl::class.qualifiedName)

    override fun downloadFiles(
        regexPathsStr: String,
        isCustom: Boolean,
        count: Int,
        workspace: File,
        param: InnerJobParam
    ): FileData {
        // The count starts from the caller's value so totals can accumulate across calls; each
        // completed download adds one.
        var fileCount = count
        val buildId = param.pipelineBuildId
        val projectId = param.projectName
        val pipelineId = param.pipelineId
        val userId = param.pipelineStartUserName
        val fileType = if (isCustom) BK_CUSTOM else BK_ARCHIVE
        val pathList = arrayListOf<Path>()
        val fileList = arrayListOf<File>()
        val regexPaths = regexPathsStr.split(",")
            .map { it.trim().removePrefix("/").removePrefix("./") }
        for (regex in regexPaths) {
            val fileDownloadUrls = getFileDownloadUrls(
                fileType = fileType, customFilePath = regex, projectId = projectId,
                pipelineId = pipelineId, userId = userId, buildId = buildId
            )
            logger.info("fileDownloadUrls:$fileDownloadUrls")
            fileDownloadUrls.forEach { fileUrl ->
                val decodeUrl = URLDecoder.decode(fileUrl, "UTF-8")
                val lastSlashIndex = decodeUrl.lastIndexOf("/")
                // A path with no slash, or with only a leading slash at index 0, is used whole as
                // the child name.
                val destFile = if (lastSlashIndex > 0) {
                    File(workspace, decodeUrl.substring(lastSlashIndex + 1))
                } else {
                    File(workspace, decodeUrl)
                }
                logger.info("find the file($fileUrl) in repo!")
                when (fileType) {
                    BK_ARCHIVE -> {
                        // The download URL is rebuilt from project, pipeline, build and the file's
                        // path under the build.
                        downloadPipelineFile(
                            projectId = projectId,
                            pipelineId = pipelineId,
                            buildId = buildId,
                            uri = fileUrl.removePrefix("/$pipelineId/$buildId/"),
                            destPath = destFile
                        )
                    }
                    BK_CUSTOM -> {
                        // The whole custom full path is URL-encoded as one piece, so its slashes
                        // are sent as %2F inside the URL.
                        downloadCustomizeFile(
                            projectId = projectId,
                            uri = URLEncoder.encode(fileUrl, "UTF-8"),
                            destPath = destFile
                        )
                    }
                    else -> return@forEach
                }
                // This point is reached only after a download, because file types other than the
                // two handled ones leave the lambda early.
                pathList.add(destFile.toPath())
                fileList.add(destFile)
                fileCount += 1
                logger.info("save file : ${destFile.canonicalPath} (${destFile.length()})")
            }
        }
        return FileData(fileCount, pathList, fileList)
    }

    private fun downloadCustomizeFile(projectId: String, uri: String, destPath: File) {
        // Custom files are addressed as generic/{project}/custom/{path}, which is then resolved
        // against the library host by buildUrl.
        val url = "/$generic/$projectId/custom/$uri"
        OkhttpUtils.downloadFile(buildUrl(url), destPath, credentialHeaders)
    }

    private fun downloadPipelineFile(projectId: String, pipelineId: String, buildId: String, uri: String, destPath: File) {
        val url = "/$generic/$projectId/pipeline/$pipelineId/$buildId/$uri"
        OkhttpUtils.downloadFile(buildUrl(url), destPath, credentialHeaders)
    }

    private fun getFileDownloadUrls(
        fileType: FileTypeEnum,
        customFilePath: String?,
        projectId: String,
        pipelineId: String,
        userId: String,
        buildId: String
    ): List<String> {
        logger.info("fileType:$fileType, customFilePath:$customFilePath, projectId:$projectId, " +
            "pipelineId:$pipelineId,userId:$userId,buildId:$buildId")
        val result = arrayListOf<String>()
        // The repository name decides both how nodes are listed in getAllFiles and how paths are
        // trimmed before matching.
        val repoName = if (fileType == BK_ARCHIVE) "pipeline" else "custom"
        val fileData = getAllFiles(userId, projectId, repoName, pipelineId, buildId, customFilePath)
        logger.info("scan file($customFilePath) in repo...")
        val matcher = FileSystems.getDefault().getPathMatcher("glob:$customFilePath")
        fileData.data.records.forEach { bkrepoFile ->
            val path = if (repoName == "pipeline") {
                bkrepoFile.fullPath.removePrefix("/$pipelineId/$buildId/")
            } else {
                bkrepoFile.fullPath.removePrefix("/")
            }
            if (matcher.matches(Paths.get(path))) result += bkrepoFile.fullPath
        }
        return result
    }

    private fun getAllFiles(
        userId: String,
        projectId: String,
        repoName: String,
        pipelineId: String,
        buildId: String,
        customFilePath: String?
    ): BkRepoFileData {

        // The pipeline branch lists the build folder recursively, but only the first page of up to
        // 1000 nodes is read.
        val listFilesUrl = if (repoName == "pipeline") {
            "$repository/api/node/page/$projectId/$repoName/$pipelineId/$buildId?" +
                    "includeFolder=false&deep=true&pageNumber=0&pageSize=1000"
        } else {
            // The custom branch needs the pattern, and a null pattern throws here.
            customFilePath!!
            val normalizedPath = "/${customFilePath.removePrefix("./").removePrefix("/")}"
            val filePath = normalizedPath.getParentFolder()
            val fileName = normalizedPath.getFileName()
            logger.info("matchCustomFiles, filePath[$filePath], fileName[$fileName]")
            "$repository/api/node/page/$projectId/$repoName/${URLEncoder.encode(filePath, "UTF-8")}?" +
                    "includeFolder=false&deep=false&pageNumber=0&pageSize=1000"
        }

        // The headers are copied so the per-user header never enters the shared credential map.
        val headers = credentialHeaders.toMutableMap()
        headers["X-BKREPO-UID"] = userId
        logger.info("listFilesUrl:${buildUrl(listFilesUrl)}")
        OkhttpUtils.doLongGet(buildUrl(listFilesUrl), headers).use { response ->
            val json = response.body?.string() ?: "{}"
            if (!response.isSuccessful) {
                logger.warn("Failed to get bkrepo files, response: $response | responseBody: $json")
                throw ClientException("获取仓库文件失败")
            }

            return JsonUtil.fromJson(json, BkRepoFileData::class.java)
        }
    }

    /**
     * For example, "a/b/" gives "b" and "c.txt" gives "c.txt".
     */
    private fun String.getFileName(): String {
        return removeSuffix("/").split("/").last()
    }

    /**
     * For example, "/a/b/c.txt" gives "/a/b/" and "/c.txt" gives "/".
     */
    private fun String.getParentFolder(): String {
        val tmpPath = removeSuffix("/")
        return tmpPath.removeSuffix(tmpPath.getFileName())
    }

    // Relative paths are resolved against the repository host, which defaults to http when it has no scheme
    private fun buildUrl(path: String): String {
        return if (path.startsWith("http://") || path.startsWith("https://")) {
            path
        } else {
            return if (libraryHost.startsWith("http://") || libraryHost.startsWith("https://")) {
                libraryHost + '/' + path.removePrefix("/")
            } else {
                "http://" + libraryHost + '/' + path.removePrefix("/")
            }
        }
    }

    private fun makeCredential(
        username: String,
        password: String
    ): Map<String, String> {
        // The value is the standard HTTP Basic scheme built by OkHttp's Credentials helper.
        return mapOf(authorization to Credentials.basic(username, password))
    }
}
