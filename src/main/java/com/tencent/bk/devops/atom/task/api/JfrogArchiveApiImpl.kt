/*
 * Searches the repository behind the gateway for files that match comma-separated path patterns
 * and downloads each match into the workspace. downloadFiles drives the flow. For each pattern,
 * getRequestBody (with getPathPair) builds a query, and the result list is read back. For each
 * result, getPath and getUrl build the download address, and checkInsideWorkspace vets the target
 * file before download. isCustom picks the custom area, keyed by project only, or the archive
 * area, keyed by project, pipeline and build. The returned FileData holds the starting count plus
 * the number of results, with the saved paths and files.
 */
package com.tencent.bk.devops.atom.task.api

import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.tencent.bk.devops.atom.task.pojo.FileData
import com.tencent.bk.devops.atom.task.pojo.InnerJobParam
import com.tencent.bk.devops.atom.task.utils.OkhttpUtils
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.slf4j.LoggerFactory
import java.io.File
import java.nio.file.Path
import java.nio.file.Paths

class JfrogArchiveApiImpl(private val gatewayUrl: String?) : ArchiveApi {

    private val logger = LoggerFactory.getLogger(JfrogArchiveApiImpl::class.qualifiedName)

    override fun downloadFiles(
        regexPathsStr: String,
        isCustom: Boolean,
        count: Int,
        workspace: File,
        param: InnerJobParam
    ): FileData {
        // Incremented once per search result across all patterns, so a starting count of 2 and 3
        // matches returns 5.
        var count = count
        logger.info("gatewayUrl:$gatewayUrl")
        val searchUrl = "$gatewayUrl/artifactory/search/api/service/"

        val buildId = param.pipelineBuildId
        val projectId = param.projectName
        val pipelineId = param.pipelineId
        val pathList: ArrayList<Path> = ArrayList()
        val fileList: ArrayList<File> = ArrayList()
        /*根据regex生成request body*/
        // 去除空格
        val regexList = regexPathsStr.split(",")
        for (regex in regexList) {
            val regexPath = regex.trim()
            val requestBody = getRequestBody(regexPath, isCustom, projectId, pipelineId, buildId)
            logger.info("requestBody:${requestBody.removePrefix("items.find(").removeSuffix(")")}")
            val request = Request.Builder()
                .url(searchUrl)
                .post(requestBody.toRequestBody("text/plain; charset=utf-8".toMediaTypeOrNull()))
                .build()
            logger.info("the request url is : $request")
            val response = OkhttpUtils.doHttp(request)
            response.use {
                // The body is read inside use so the response is closed after each search; a
                // missing body throws here.
                val body = response.body!!.string()
                logger.info("body:${body}")
                val json = JsonParser.parseString(body)
                // The response must hold a top-level "results" array whose items each carry "path"
                // and "name".
                val jsonArray = json.asJsonObject["results"].asJsonArray
                for (element in jsonArray) {
                    count++
                    val jsonObj = element.asJsonObject
                    val path = jsonObj["path"].asString
                    val name = jsonObj["name"].asString
                    val realPath = getPath(path, name, isCustom, projectId, pipelineId, buildId)
                    val url = getUrl(realPath, isCustom)
                    // Files are saved flat in the workspace root under the result name only; the
                    // remote directory is not kept.
                    val destFile = File(workspace, jsonObj["name"].asString)
                    // Runs before the download so that no bytes are written to a path outside the
                    // workspace.
                    checkInsideWorkspace(workspace, destFile)
                    OkhttpUtils.downloadFile(url, destFile)
                    pathList.add(destFile.toPath())
                    fileList.add(destFile)
                    logger.info("save file : ${destFile.canonicalPath} (${destFile.length()})")
                }
            }
        }


        return FileData(count, pathList, fileList)
    }


    /**
     * Canonical paths resolve "." and "..", so a name like ".." resolves outside the workspace and
     * "." resolves to the workspace itself; both throw.
     */
    private fun checkInsideWorkspace(workspace: File, destFile: File) {
        val basePath = workspace.canonicalFile.toPath()
        val targetPath = destFile.canonicalFile.toPath()
        if (targetPath == basePath || !targetPath.startsWith(basePath)) {
            throw IllegalArgumentException("invalid file name: ${destFile.name}")
        }
    }

    //artifactory/archive/download/service/projectId/pipelineId/buildId/filePath
    private fun getUrl(realPath: String, isCustom: Boolean): String {
        // realPath comes from getPath, e.g. "p/pl/b/dir/x.jar" for an archive file.
        return if (isCustom) {
            "$gatewayUrl/artifactory/custom/download/service/$realPath"
        } else {
            "$gatewayUrl/artifactory/archive/download/service/$realPath"
        }
    }

    private fun getRequestBody(
        regex: String, isCustom: Boolean, projectId: String,
        pipelineId: String, buildId: String
    ): String {
        // The pattern is split into a directory and a name pattern: "dir/a*.jar" gives "/dir" and
        // "a*.jar", "libs/" gives "/libs" and "*", and "a.jar" gives "" and "a.jar".
        val regexMap = getPathPair(regex)
        val requestPath = regexMap["parent"]
        val requestName = regexMap["child"]
        if (isCustom) {
            // Example: "dir/a*.jar" in project p gives path "bk-custom/p/dir" and name pattern
            // "a*.jar"; normalize() collapses "." and ".." segments, which must stay in the project.
            val path = Paths.get("bk-custom/${projectId}${requestPath}")
                .normalize()
                .also { require(it.startsWith("bk-custom/$projectId")) { "invalid path: $regex" } }
                .toString()
            // ${'$'} emits a literal $ so $eq and $match are not read as Kotlin templates; JsonPrimitive
            // quotes and escapes the path and the name pattern.
            return """
            items.find(
                {
                    "repo":{"${'$'}eq":"generic-local"}, "path":{"${'$'}eq":${JsonPrimitive(path)}}, "name":{"${'$'}match":${JsonPrimitive(requestName)}}
                }
            )
        """.trimIndent()
        }
        // Path.startsWith compares whole segments, so "bk-archive/p2" does not pass for project
        // "p". The check covers only the project prefix, not the pipeline or build.
        val path = Paths.get("bk-archive/$projectId/$pipelineId/$buildId${requestPath}")
            .normalize()
            .also { require(it.startsWith("bk-archive/$projectId")) { "invalid path: $regex" } }
            .toString()
        return """
            items.find(
                {
                    "repo":{"${'$'}eq":"generic-local"}, "path":{"${'$'}eq":${JsonPrimitive(path)}}, "name":{"${'$'}match":${JsonPrimitive(requestName)}}
                }
            )
        """.trimIndent()
    }

    private fun getPathPair(regex: String): Map<String, String> {
        if (regex.endsWith("/")) {
            return mapOf(
                "parent" to "/${regex.removeSuffix("/")}",
                "child" to "*"
            )
        }
        val regexFile = File(regex)
        // File.parent is null when the pattern has no separator, so the search targets the base
        // directory itself.
        return if (regexFile.parent.isNullOrBlank()) {
            mapOf(
                "parent" to "",
                "child" to regex
            )
        } else {
            mapOf(
                "parent" to "/${regexFile.parent}",
                "child" to regexFile.name
            )
        }
    }

    /**
     * Drops everything up to the first "/", then appends the name: "bk-archive/p/pl/b/dir" with
     * "x.jar" gives "p/pl/b/dir/x.jar", and "bk-custom/p/dir" gives "p/dir/x.jar".
     */
    private fun getPath(path: String, name: String, isCustom: Boolean, projectId: String, pipelineId: String, buildId: String): String {
        return if (isCustom) {
            val realPath = path.substring(path.indexOf("/") + 1)
            "${realPath.removePrefix("/$projectId")}/$name"
        } else {
            val realPath = path.substring(path.indexOf("/") + 1)
            "${realPath.removePrefix("/$projectId/$pipelineId/$buildId")}/$name"
        }
    }
}
