/*
 * Failure that carries an ErrorType, a numeric code and its message.
 */
package com.tencent.bk.devops.atom.task.exception

import com.tencent.bk.devops.atom.task.pojo.ErrorType

class TaskExecuteException(
    val errorType: ErrorType,
    val errorCode: Int,
    val errorMsg: String
) : RuntimeException(errorMsg)
