/*
 * Lombok's @Data generates the getters, setters, equals, hashCode and toString for these fields.
 */
package com.tencent.bk.devops.atom.task.pojo;

import lombok.Data;

/**
 * 下发配置文件作业的返回
 */
@Data
public class JobPushResult {
    private Integer code;
    private String message;
    private JobPushResultData data;
}
