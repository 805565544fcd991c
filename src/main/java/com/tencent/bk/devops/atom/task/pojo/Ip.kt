package com.tencent.bk.devops.atom.task.pojo

/**
 * 文件分发参数类: one host of the job platform
 */
data class Ip(
    val bk_cloud_id: String?,
    val ip: String?
)
