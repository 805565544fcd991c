/*
 * Immutable request data pairing a project, repository and full path with string key-value
 * properties.
 */
package com.tencent.bk.devops.atom.task.pojo

data class MetaDataCreateReq(
    val projectCode: String,
    val repository: String,
    val fullPath: String,
    val properties: Map<String, String>
)
