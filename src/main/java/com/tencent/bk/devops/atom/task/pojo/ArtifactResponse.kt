/*
 * Jackson-mapped paged response whose JSON keys are capitalised; InstanceSet is marked optional
 * and defaults to an empty list.
 */
package com.tencent.bk.devops.atom.task.pojo

import com.fasterxml.jackson.annotation.JsonProperty

data class ArtifactResponse<T>(
    @JsonProperty(value = "InstanceSet", required = false)
    val instanceSet: List<T> = emptyList(),

    @JsonProperty("PageNumber")
    val pageNumber: Int,

    @JsonProperty("PageSize")
    val pageSize: Int,

    @JsonProperty("TotalCount")
    val totalCount: Int
)
