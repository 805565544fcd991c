/*
 * Declares the two repository operations the download step uses: listing file URIs that match a
 * path, then downloading one URI to a local file.
 */
package com.tencent.bk.devops.atom.task.api.archive

import java.io.File

interface ArchiveSDKApi {
    /**
     * 列出仓库中的文件
     */
    fun getFileDownloadUrls(
        userId: String,
        projectId: String,
        customFilePath: String
    ): List<String>

    /**
     * 根据uri download 仓库中的文件
     */
    fun downloadCustomizeFile(
        userId: String,
        projectId: String,
        uri: String,
        destPath: File
    )
}
