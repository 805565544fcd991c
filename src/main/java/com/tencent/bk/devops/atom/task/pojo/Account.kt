package com.tencent.bk.devops.atom.task.pojo

/**
 * 文件分发参数类
 */
data class Account(
    val alias: String
)
