package com.tencent.bk.devops.atom.task.pojo

/**
 * The config files bound to one host; data is only read when status is 0.
 */
class ConfResult {
    val status: Int = 0
    val message: String? = null
    val data: List<ConfResultData> = emptyList()
}

data class ConfResultData(
    val fileName: String,
    val path: String,
    val content: String
)
