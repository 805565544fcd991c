/*
 * Holds the task's input settings on top of AtomBaseParam, mostly as string fields with defaults.
 */
package com.tencent.bk.devops.atom.task.pojo

import com.tencent.bk.devops.atom.pojo.AtomBaseParam

class InnerJobParam : AtomBaseParam() {
    /**
     * The only mutable field, so it can be reassigned after construction.
     */
    var bizId: String = ""
    val customize: Boolean = false
    val envType: String = "env"
    val regexPaths: String = ""
    val envId: String = ""
    val targetIps: String = ""
    val distributeAccount: String = "root"
    val targetPath: String = ""
    val maxRunningMins: String = "600"
    val srcType: String = "CUSTOMIZE"
    val archivePath: String = ""
    val nodeIds: String = ""
    val targetAccount: String = "root"
    val timeout: Int? = null
}
