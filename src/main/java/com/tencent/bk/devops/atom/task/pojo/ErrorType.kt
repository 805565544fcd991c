/*
 * Error categories, each tied to a number; USER has number 1.
 */
package com.tencent.bk.devops.atom.task.pojo

enum class ErrorType(val num: Int) {
    USER(1)
}
