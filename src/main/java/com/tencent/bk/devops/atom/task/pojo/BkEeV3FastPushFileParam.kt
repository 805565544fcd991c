package com.tencent.bk.devops.atom.task.pojo

/**
 * 文件分发参数类
 */
data class BkEeV3FastPushFileParam(
    val account_alias: String,
    val bk_app_code: String,
    val bk_app_secret: String,
    val bk_biz_id: Long,
    val bk_username: String,
    val file_source_list: List<FileSource>,
    val file_target_path: String,
    val target_server: TargetServer,
    val transfer_mode: Long
)
