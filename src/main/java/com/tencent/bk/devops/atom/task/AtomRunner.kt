/*
 * Promotes build artifacts to their next level. The run checks the parameters, then splits the
 * comma-separated source paths and normalizes them. It asks ArchiveGetApi for download URLs for
 * each path, then fetches each artifact's level, logs it and upgrades it. Steps report failure by
 * setting the status on the shared AtomResult rather than by throwing.
 */
package com.tencent.bk.devops.atom.task

import com.tencent.bk.devops.atom.AtomContext
import com.tencent.bk.devops.atom.common.Status
import com.tencent.bk.devops.atom.pojo.AtomResult
import com.tencent.bk.devops.atom.spi.AtomService
import com.tencent.bk.devops.atom.spi.TaskAtom
import com.tencent.bk.devops.atom.task.api.ArchiveGetApi
import com.tencent.bk.devops.atom.task.pojo.AtomParam
import com.tencent.bk.devops.atom.task.pojo.FileTypeEnum
import org.apache.commons.lang3.StringUtils
import org.slf4j.LoggerFactory

@AtomService(paramClass = AtomParam::class)
class AtomRunner : TaskAtom<AtomParam> {

    override fun execute(atomContext: AtomContext<AtomParam>) {
        val atomParam = atomContext.param
        logger.info("插件参数: $atomParam")
        val atomResult = atomContext.result
        // checkParam only marks the result as failed, so execute must check the status itself and
        // stop before any archive calls.
        checkParam(atomParam, atomResult)
        if (atomResult.status != Status.success) {
            return
        }
        // Example: " /a.txt, ./b/c.zip ,," becomes ["a.txt", "b/c.zip"], since empty entries are
        // filtered out. "/" is stripped before "./", so "/./x" also ends as "x".
        val srcPaths: List<String> = atomParam.srcPaths.split(",").map { srcPath ->
            var path = srcPath.trim()
            if (path.startsWith("/")) {
                path = path.removePrefix("/")
            }
            if (path.startsWith("./")) {
                path = path.removePrefix("./")
            }
            path
        }.filter { !it.isBlank() }

        // Pipeline runs look in BK_ARCHIVE and other runs look in BK_CUSTOM. flatMap joins each
        // path's URL list into one flat list.
        val fileUrls = srcPaths.flatMap {
            val fileUrl = ArchiveGetApi.getFileDownloadUrl(
                param = atomParam,
                fileType = if (atomParam.isPipeline()) FileTypeEnum.BK_ARCHIVE else FileTypeEnum.BK_CUSTOM,
                customFilePath = it
            )
            logger.info("获取到仓库中文件地址:$fileUrl")
            fileUrl
        }
        // Marks failure, but execution continues; the loop below simply has no URLs to process.
        if (fileUrls.isEmpty()) {
            atomResult.status = Status.failure
            atomResult.message = "匹配不到制品"
        }

        // 如果文件存在，则进行当前已有制品的判断，再将制品晋级
        for (fileUrl in fileUrls) {
            // When nextLevelLists is empty, firstOrNull yields null and the log shows "null".
            val artifactInfo = ArchiveGetApi.getArtifactLevel(atomParam, fileUrl)
            logger.info("$fileUrl" + "当前等级信息:${artifactInfo.currentLevel.name} 下一等级: ${artifactInfo.nextLevelLists.firstOrNull()?.name}")
            ArchiveGetApi.artifactUpgrade(atomParam, fileUrl)
            logger.info("$fileUrl" + "晋级成功")
        }

    }


    /**
     * A null, empty or whitespace-only srcPaths fails the run; a valid value leaves the result
     * unchanged.
     */
    private fun checkParam(atomParam: AtomParam, atomResult: AtomResult) {
        if (StringUtils.isBlank(atomParam.srcPaths)) {
            atomResult.status = Status.failure
            atomResult.message = "源文件路径不能为空!"
        }
    }

    companion object {
        private val logger = LoggerFactory.getLogger(AtomRunner::class.java)
    }
}
