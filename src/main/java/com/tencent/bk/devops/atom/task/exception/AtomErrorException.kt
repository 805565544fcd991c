package com.tencent.bk.devops.atom.task.exception

/**
 * errorType holds the number of an ErrorType.
 */
class AtomErrorException(
    val errorType: Int,
    val errorCode: Int,
    val errorMsg: String
) : RuntimeException(errorMsg)
