package com.tencent.bk.devops.atom.task.pojo

/**
 * The target hosts of one business.
 */
data class HostInfo(
    val bizId: String,
    val targetIpList: List<IpDTO>
)
