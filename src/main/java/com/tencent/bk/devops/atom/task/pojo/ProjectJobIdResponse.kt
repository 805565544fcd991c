/*
 * Carries an id and name pair read from the snake_case keys cc_app_id and cc_app_name, with
 * Swagger annotations describing both for API docs.
 */
package com.tencent.bk.devops.atom.task.pojo

import com.fasterxml.jackson.annotation.JsonProperty

import io.swagger.annotations.ApiModel
import io.swagger.annotations.ApiModelProperty

@ApiModel("作业平台业务 ID 和 Name")
data class ProjectJobIdResponse(
        @ApiModelProperty("作业业务ID")
        @JsonProperty("cc_app_id")
        var ccAppId: Long?,

        @ApiModelProperty("项目业务名称")
        @JsonProperty("cc_app_name")
        var ccAppName: String?
)
