/*
 * Maps integer task status codes to display names; getValue scans the constants in order and
 * returns the name of the first one whose code matches.
 */
package com.tencent.bk.devops.atom.task.pojo;

public enum CodeTaskStatus {
    QUEUINGUP(0, "排队中"),
    CHECKING(1, "检测中"),
    CHECKSUCCESS(2, "检测成功"),
    CHECKFAIL(3, "检测失败"),
    STOP(4, "暂停"),
    /**
     * Shares its display name with CHECKSUCCESS, so the name alone cannot tell codes 2 and 5
     * apart.
     */
    PROXYCHECKSUCCESS(5, "检测成功"),
    WAREHOUSING(6, "入库中"),
    COMPILE(7, "编译中"),
    CODEDOLAD(8, "代码下载中");

    private Integer taskStatus;
    private String taskStatusName;

    CodeTaskStatus(Integer taskStatus, String taskStatusName) {
        this.taskStatus = taskStatus;
        this.taskStatusName = taskStatusName;
    }

    public static String getValue(Integer id) {
        CodeTaskStatus[] codeTaskStatus = CodeTaskStatus.values();
        for (CodeTaskStatus codeTaskStatu : codeTaskStatus) {
            // Calling equals on the stored Integer means a null id matches nothing and falls
            // through to return null.
            if (codeTaskStatu.taskStatus.equals(id)) {
                return codeTaskStatu.taskStatusName;
            }
        }
        return null;
    }
}
