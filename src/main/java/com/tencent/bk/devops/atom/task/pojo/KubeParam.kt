package com.tencent.bk.devops.atom.task.pojo

import com.tencent.bk.devops.atom.pojo.AtomBaseParam

/**
 * deployments holds a JSON array of deployment names.
 */
class KubeParam : AtomBaseParam() {
    val credentialId: String? = null
    val namespace: String? = null
    val deployments: String? = null

    override fun toString(): String =
        "KubeParam(credentialId=$credentialId, namespace=$namespace, deployments=$deployments)"
}
