package com.tencent.bk.devops.atom.task.pojo

/**
 * 文件分发参数类
 */
data class FileSource(
    val account: Account,
    val file_list: List<String>,
    val server: Server
)
