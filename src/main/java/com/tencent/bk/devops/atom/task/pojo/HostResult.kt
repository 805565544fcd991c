package com.tencent.bk.devops.atom.task.pojo

/**
 * The hosts of one node.
 */
data class HostResult(
    val status: Int,
    val message: String?,
    val data: List<HostResultData> = emptyList()
)

data class HostResultData(
    val id: Long?,
    val ip: String,
    val bkBizId: Long?,
    val bkCloudId: String
)
