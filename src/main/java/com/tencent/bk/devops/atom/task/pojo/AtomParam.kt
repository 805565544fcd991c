package com.tencent.bk.devops.atom.task.pojo

import com.tencent.bk.devops.atom.pojo.AtomBaseParam

/**
 * Input of the atoms that take one parameter class; each atom reads only its own fields.
 * repoType "pipeline" selects the pipeline repository, anything else the custom one.
 */
class AtomParam : AtomBaseParam() {
    val srcPaths: String = ""
    val repoType: String = "custom"
    val destPath: String? = null
    val projectCode: String = ""
    val repoName: String = ""
    val packageName: String = ""
    val username: String? = null
    val password: String? = null
    val account: String = "root"
    val nodeIds: String = ""
    val callProjectId: String = ""
    val callPipelineId: String = ""
    val asynchronous: String = "false"
    val parameters: String = "{}"

    fun isPipeline(): Boolean = repoType == "pipeline"
}
