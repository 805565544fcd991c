/*
 * Holds one node record. Every field may be null except agentStatus, and cloudId defaults to an
 * empty string when omitted.
 */
package com.tencent.bk.devops.atom.task.pojo

data class CmdbNode(
    val name: String?,
    val operator: String?,
    val bakOperator: String?,
    val ip: String?,
    val displayIp: String?,
    val agentStatus: Boolean,
    val osName: String?,
    val nodeStatus: String?,
    val gateway: String?,
    val createdUser: String?,
    val bizId: Long?,
    val cloudId: String? = ""
)
