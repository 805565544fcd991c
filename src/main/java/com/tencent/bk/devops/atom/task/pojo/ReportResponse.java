/*
 * Holds the parsed reply of the report export call: a return code and message, plus a nested
 * record whose pkReport is later used to build the report download URL.
 */
package com.tencent.bk.devops.atom.task.pojo;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class ReportResponse {

    private String retCode;
    private String retInfo;
    private ReportData data;

    @Data
    @AllArgsConstructor
    public static class ReportData {
        private Integer taskType;
        private Integer pkReport;
        private String reportName;
        private String reportDesc;
        private String taskName;
        private String codeName;
        private String projectName;
        private Integer projectType;
    }

}
