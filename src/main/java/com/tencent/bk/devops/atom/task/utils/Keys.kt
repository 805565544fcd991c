package com.tencent.bk.devops.atom.task.utils

/**
 * Keys of the plugin's sensitive configuration.
 */
object Keys {
    const val JOB_HOST_V3 = "JOB_HOST_V3"
}
