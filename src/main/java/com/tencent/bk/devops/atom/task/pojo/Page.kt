/*
 * A page of records; records defaults to an empty list.
 */
package com.tencent.bk.devops.atom.task.pojo

data class Page<T>(
    val records: List<T> = emptyList()
)
