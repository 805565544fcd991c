/*
 * Unchecked exception carrying a message, with a companion status code of 400.
 */
package com.tencent.bk.devops.atom.task.exception

class OperationException(
    message: String
) : RuntimeException(message) {
    companion object {
        const val statusCode = 400
    }
}
