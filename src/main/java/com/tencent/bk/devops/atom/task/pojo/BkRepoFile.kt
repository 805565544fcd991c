package com.tencent.bk.devops.atom.task.pojo

/**
 * @param fullPath           文件完整路径
 * @param size               文件大小
 * @param folder             是否为文件夹
 */
data class BkRepoFile(
    val fullPath: String,
    val size: Long,
    val folder: Boolean
)
