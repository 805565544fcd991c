/*
 * Holds a response code, an optional message and a page of repository files.
 */
package com.tencent.bk.devops.atom.task.pojo

data class BkRepoFileData(
    var code: Int,
    var message: String?,
    var data: Page<BkRepoFile>
)
