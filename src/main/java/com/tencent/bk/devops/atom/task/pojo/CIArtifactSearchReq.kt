/*
 * Search request naming a full path, a project code and the repositories to look in.
 */
package com.tencent.bk.devops.atom.task.pojo

data class CIArtifactSearchReq(
    val fullPath: String,
    val projectCode: String,
    val repository: List<String>
)
