package com.tencent.bk.devops.atom.task.api

import com.tencent.bk.devops.atom.task.api.archive.ArchiveResourceJfrogApi
import com.tencent.bk.devops.atom.task.api.archive.ArchiveSDKApi

/**
 * Gives the repository access that the build-side atoms use.
 */
class ApiFactory {
    fun create(): ArchiveSDKApi = ArchiveResourceJfrogApi()
}
