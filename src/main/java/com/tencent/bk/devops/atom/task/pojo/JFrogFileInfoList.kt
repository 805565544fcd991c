package com.tencent.bk.devops.atom.task.pojo

/**
 * A repository listing; each uri starts with "/".
 */
data class JFrogFileInfoList(
    val files: List<JFrogFileInfo> = emptyList()
) {
    data class JFrogFileInfo(
        val uri: String
    )
}
