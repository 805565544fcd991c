/*
 * Models a response with a return code, return info and a list of per-task entries holding id,
 * name, type, status codes, result text and check type. Lombok supplies accessors and all-argument
 * constructors.
 */
package com.tencent.bk.devops.atom.task.pojo;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class CodeCheckInfo {

    private String retCode;

    private String retInfo;

    private List<CodeData> data;

    @Data
    @AllArgsConstructor
    public static class CodeData {
        private Integer pkTask;

        private String taskName;

        private Integer taskType;

        private Integer taskStatus;

        private Integer taskToolStatus;

        private String taskResultDesc;

        private Integer checkType;
    }
}
