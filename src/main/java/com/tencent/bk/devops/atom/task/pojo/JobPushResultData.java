package com.tencent.bk.devops.atom.task.pojo;

import lombok.Data;

/**
 * 执行作业
 */
@Data
public class JobPushResultData {
    /**
     * 执行作业实例ID
     */
    private Long job_instance_id;
    /**
     * 执行作业实例名称
     */
    private String job_instance_name;
}
