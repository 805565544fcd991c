package com.tencent.bk.devops.atom.task.exception

/**
 * A repository call that did not succeed.
 */
class ClientException(
    message: String
) : RuntimeException(message)
