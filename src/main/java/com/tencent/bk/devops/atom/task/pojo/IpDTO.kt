/*
 * One target host, given by its IP and cloudId.
 */
package com.tencent.bk.devops.atom.task.pojo

data class IpDTO(
    val ip: String,
    val cloudId: String
)
