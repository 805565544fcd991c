/*
 * Implements ArchiveApi for the coding repository by splitting the comma-separated path
 * expressions and resolving each one through ArchiveGetApi to matching repository entries. Every
 * match is downloaded into wait_send_file under the build workspace. The customize flag selects
 * both the repository searched and the download call used.
 */
package com.tencent.bk.devops.atom.task.api

import com.tencent.bk.devops.atom.task.pojo.FileData
import com.tencent.bk.devops.atom.task.pojo.InnerJobParam
import com.tencent.bk.devops.atom.task.pojo.FileTypeEnum
import java.io.File
import java.net.URLDecoder
import java.nio.file.Path

class ArchiveGetCodingApi : ArchiveApi {
    override fun downloadFiles(
        regexPathsStr: String,
        isCustom: Boolean,
        count: Int,
        workspace: File,
        param: InnerJobParam
    ): FileData {
        // 获取文件路径列表
        val srcPaths = regexPathsStr
            .split(",")
            .map { it.trim().removePrefix("/").removePrefix("./") } // 去除开头的斜杠和点
            .filter { it.isNotBlank() } // 过滤空值

        // 批量匹配devops文件路径列表，下载文件路径和最终文件路径
        val files = srcPaths.flatMap { srcPath ->
            ArchiveGetApi.getFileDownloadUrl(
                param,
                fileType = if (param.customize) FileTypeEnum.BK_CUSTOM else FileTypeEnum.BK_ARCHIVE,
                srcPath
            ).map { url ->
                val path = URLDecoder.decode(url, "UTF-8")
                // The local name is the decoded entry's last segment, e.g. "a/b/c.zip" gives
                // "c.zip"; when the slash is at index 0 or absent, the whole decoded string is
                // used; matches that share a last segment map to the same local file.
                val lastSlashIndex = path.lastIndexOf("/")
                url to if (lastSlashIndex > 0) {
                    File(param.bkWorkspace + "/wait_send_file", path.substring(lastSlashIndex + 1))
                } else {
                    File(param.bkWorkspace + "/wait_send_file", path)
                }
            }
        }
        val filePathList = arrayListOf<Path>()
        val fileList = arrayListOf<File>()
        // Downloads run one at a time in match order, and each path is recorded after its download
        // call returns.
        files.forEach {
            downloadFile(param, it.first, it.second)
            filePathList.add(it.second.toPath())
            fileList.add(it.second)
        }
        // The count is the number of matches, and it is zero when nothing matched.
        return FileData(files.size, filePathList, fileList)
    }

    private fun downloadFile(
        param: InnerJobParam,
        uri: String,
        destPath: File,
    ) {
        // The custom download sends the repository entry as fullPath, while the pipeline download
        // ignores uri and rebuilds the path from the file name.
        if (param.customize) {
            ArchiveGetApi.downloadCustomizeFile(param, uri, destPath)
        } else {
            ArchiveGetApi.downloadPipelineFile(param, destPath)
        }
    }
}
