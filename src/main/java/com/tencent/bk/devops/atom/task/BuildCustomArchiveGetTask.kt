/*
 * Downloads archived build files that match one or more comma-separated path patterns into a
 * directory under the build workspace. execute checks the patterns and gets an ArchiveSDKApi from
 * ApiFactory. It asks that API for the file URIs matching each pattern, takes a local file name
 * from each URI, and downloads the file only when isInsideDir confirms the target stays beneath
 * the destination directory. Files are counted across all patterns, and finding none ends the step
 * with a user error.
 */
package com.tencent.bk.devops.atom.task

import com.tencent.bk.devops.atom.AtomContext
import com.tencent.bk.devops.atom.spi.AtomService
import com.tencent.bk.devops.atom.spi.TaskAtom
import com.tencent.bk.devops.atom.task.api.ApiFactory
import com.tencent.bk.devops.atom.task.api.archive.ArchiveSDKApi
import com.tencent.bk.devops.atom.task.exception.AtomErrorException
import com.tencent.bk.devops.atom.task.exception.TaskExecuteException
import com.tencent.bk.devops.atom.task.pojo.AtomParam
import com.tencent.bk.devops.atom.task.pojo.ErrorType
import com.tencent.bk.devops.atom.utils.json.JsonUtil

import java.io.File
import java.net.URLDecoder

import org.apache.commons.lang3.StringUtils
import org.slf4j.LoggerFactory

@AtomService(paramClass = AtomParam::class)
class BuildCustomArchiveGetTask : TaskAtom<AtomParam> {

    private val logger = LoggerFactory.getLogger(BuildCustomArchiveGetTask::class.java)

    override fun execute(atomContext: AtomContext<AtomParam>) {
        val param = atomContext.param
        logger.info("the param is :{}", JsonUtil.toJson(param))

        val downloadPaths = param.srcPaths
        if (StringUtils.isBlank(downloadPaths)) {
            throw TaskExecuteException(
                    errorType = ErrorType.USER,
                    errorCode = 2199002,
                    errorMsg = "downloadPaths can not be null"
            )
        }

        val projectId = param.projectName
        val user = param.pipelineStartUserName
        val workspace = File(param.bkWorkspace)
        // A null destPath makes the workspace itself the destination directory.
        val destPath = File(workspace, param.destPath ?: ".")

        val devopsApi: ArchiveSDKApi = ApiFactory().create()

        val srcPaths = downloadPaths.split(",").map { it.trim().removePrefix("/").removePrefix("./") }
        var count = 0
        srcPaths.forEach { srcPath ->
            val fileList = devopsApi.getFileDownloadUrls(user, projectId, srcPath)
            fileList.forEach { fileUrl ->
                val source = URLDecoder.decode(fileUrl, "utf-8")
                // keep only the last path segment as the local file name
                val fileName = source.lastIndexOf("/").run {
                    // A slash at index 0, or no slash at all, keeps the whole decoded string:
                    // "/a/b.txt" gives "b.txt", but "/b.txt" stays "/b.txt".
                    if (this > 0) {
                        source.substring(this + 1)
                    } else {
                        source
                    }
                }
                val destFile = File(destPath, fileName)
                if (!isInsideDir(destPath, destFile)) {
                    logger.warn("skip the file($fileUrl), its local path is outside of ${destPath.path}")
                    // return@forEach skips only this URI, and a skipped file is not counted; the
                    // remaining URIs and patterns still run.
                    return@forEach
                }
                logger.info("find the file($fileUrl) in repo! [${destFile.name}]")
                devopsApi.downloadCustomizeFile(user, projectId, fileUrl, destFile)
                count++
            }
        }
        logger.info("total $count file(s) found")
        // This check runs once, after all patterns, so a single match from any pattern is enough
        // to pass.
        if (count == 0) {
            throw AtomErrorException(
                errorType = ErrorType.USER.num,
                errorCode = 2100004,
                errorMsg = "0 file found in path: $downloadPaths"
            )
        }
    }

    /**
     * Both paths are made canonical, which resolves ".." and symlinks, before they are compared. A
     * target equal to the directory returns false, as when the URI ends in "/" and the name is
     * empty, and so does one outside it, such as a name of "..".
     */
    private fun isInsideDir(dir: File, file: File): Boolean {
        val dirPath = dir.canonicalFile.toPath()
        val filePath = file.canonicalFile.toPath()
        return filePath != dirPath && filePath.startsWith(dirPath)
    }
}
