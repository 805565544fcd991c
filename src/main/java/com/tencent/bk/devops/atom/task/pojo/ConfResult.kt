package com.tencent.bk.devops.atom.task.pojo

/**
 * The config files bound to one host.
 */
data class ConfResult(
    val status: Int,
    val message: String?,
    val data: List<ConfResultData> = emptyList()
)

data class ConfResultData(
    val fileName: String,
    val path: String,
    val content: String
)
