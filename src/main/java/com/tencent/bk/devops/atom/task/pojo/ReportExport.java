/*
 * Flat data object whose fifteen fields get Lombok accessors and a constructor that takes them all
 * in declaration order.
 */
package com.tencent.bk.devops.atom.task.pojo;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class ReportExport {
    private Integer pkTask;
    /**
     * Lombok names these accessors getPHighShow and setPHighShow, and likewise for the two fields
     * below.
     */
    private String pHighShow;
    private String pMidShow;
    private String pLowShow;
    private String levelFirst;
    private Integer auditLog;
    private String rpName;
    private List<String> ruleCodeList;
    private String ifOnlySum;
    private String ifAdv;

    private String ifTrace;
    private List<Integer> auditStatus;
    private Integer extension;
    private Integer contentSrc;
    private Integer reportLevel;
}
