package com.tencent.bk.devops.atom.task.pojo

/**
 * The hosts of one node; data is only read when status is 0.
 */
class HostResult {
    val status: Int = 0
    val message: String? = null
    val data: List<HostResultData> = emptyList()
}

data class HostResultData(
    val id: Long?,
    val ip: String,
    val bkBizId: Long?,
    val bkCloudId: String
)
