package com.tencent.bk.devops.atom.task.api

import com.tencent.bk.devops.atom.task.pojo.FileData
import com.tencent.bk.devops.atom.task.pojo.InnerJobParam
import java.io.File

/**
 * 插件归档相关Api
 * 不同环境使用不同的实现
 */
interface ArchiveApi {
    /**
     * 下载文件
     * @param regexPathsStr 文件路径表达式，多个路径用英文逗号隔开
     * @param isCustom 是否是自定义仓库
     */
    fun downloadFiles(regexPathsStr: String, isCustom: Boolean, count: Int, workspace: File, param: InnerJobParam): FileData
}
