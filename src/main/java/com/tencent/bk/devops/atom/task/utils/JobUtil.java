/*
 * Builds an HTML link, opened in a new tab, to a job instance's execution-step page under jobHost
 * and bizId.
 */
package com.tencent.bk.devops.atom.task.utils;

public class JobUtil {

    /**
     * 获取作业详情链接
     */
    public static String getDetailUrl(String bizId, String taskInstanceId, String jobHost) {
        return String.format("<a target='_blank' href='%s/%s/execute/step/%s'>点击查看执行详情</a>",
                jobHost, bizId, taskInstanceId);
    }
}
