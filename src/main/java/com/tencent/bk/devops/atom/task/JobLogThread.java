/*
 * Polls one job instance's status on the job platform until it finishes or the attempts run out,
 * then reports the outcome to the log and to ConfDeployAtom.failedNum. Each run holds a permit of
 * SemaphoreUtil's shared semaphore for its whole duration, so that semaphore's permits limit how
 * many tasks poll at once.
 */
package com.tencent.bk.devops.atom.task;

import com.tencent.bk.devops.atom.task.utils.JobUtil;
import com.tencent.bk.devops.atom.task.utils.SemaphoreUtil;
import com.tencent.bk.devops.atom.utils.http.OkHttpUtils;
import com.tencent.bk.devops.atom.utils.json.JsonUtil;

import java.util.HashMap;

import lombok.SneakyThrows;

import net.sf.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JobLogThread implements Runnable {

    private static final Logger logger = LoggerFactory.getLogger(JobLogThread.class);

    private final Long jobInstanceId;
    private final String bizId;
    private final String operator;
    private final String ip;
    private final String fileName;
    /**
     * ip holds the text form of the ip list and is used only in log messages.
     */
    private final String filePath;

    // 轮询查询的最大次数
    private static final int MAX_RETRIES = 20;

    public JobLogThread(Long jobInstanceId, String bizId, String operator, String ip, String fileName, String filePath) {
        this.jobInstanceId = jobInstanceId;
        this.bizId = bizId;
        this.operator = operator;
        this.ip = ip;
        this.fileName = fileName;
        this.filePath = filePath;
    }

    /**
     * SneakyThrows lets the InterruptedException from acquire and sleep leave run without a
     * checked declaration.
     */
    @SneakyThrows
    @Override
    public void run() {

        // The permit is acquired before try, so the finally releases only a permit this task
        // holds.
        SemaphoreUtil.getInstance().getSemaphore().acquire();

        try {
            // An id of 0 marks a push that failed and was already counted, so nothing is polled or
            // counted again.
            if (jobInstanceId != 0L) {
                HashMap<String, Object> params = new HashMap<String, Object>() {{
                    put("bk_biz_id", bizId);
                    put("bk_app_code", ConfDeployAtom.APP_CODE);
                    put("bk_app_secret", ConfDeployAtom.APP_SECRET);
                    put("bk_username", operator);
                    put("job_instance_id", jobInstanceId);
                }};

                boolean isFinished = false;
                // 次数达到上限后，不再进入循环
                int time = 1;

                // time starts at 1 and the check passes for 1 to 19, so there are at most 19
                // queries, each after a 5 second sleep: about 95 seconds before giving up.
                while (!isFinished && time < MAX_RETRIES) {
                    Thread.sleep(5000);
                    time++;

                    String getLogStr = OkHttpUtils.doPost(ConfDeployAtom.ESB_HOST + ConfDeployAtom.JOB_GET_LOG_URL,
                            JsonUtil.toJson(params));

                    JSONObject getLogJson = JSONObject.fromObject(getLogStr);
                    // A non-zero code skips this round but still uses up an attempt, because time
                    // was already incremented.
                    if (getLogJson.getInt("code") != 0) continue;

                    // 任务状态码，3表示执行成功
                    int status = (int) getLogJson.getJSONArray("data").getJSONObject(0).get("status");
                    // 是否结束标识：false 为未结束,true 为已结束
                    isFinished = (boolean) getLogJson.getJSONArray("data").getJSONObject(0).get("is_finished");
                    // Only the first entry of data is read. A finished job with any status other
                    // than 3 counts as one failure and ends the loop.
                    if (isFinished && status == 3) {
                        logger.info(String.format("配置[%s]已成功分发到主机[%s]路径[%s]", fileName, ip, filePath));
                    } else if (isFinished) {
                        logger.error(String.format("配置[%s]分发到主机[%s]路径[%s]超时:作业ID[%s]，详情点击以下链接：[%s]", fileName, ip, filePath,
                                jobInstanceId, JobUtil.getDetailUrl(bizId, jobInstanceId.toString(), ConfDeployAtom.JOB_HOST)));
                        ConfDeployAtom.failedNum.getAndIncrement();
                    }
                }
                // isFinished is still false here only when the attempts ran out, and that counts
                // as a failure.
                if (!isFinished) {
                    logger.error(String.format("配置[%s]分发到主机[%s]路径[%s]超时:作业ID[%s]，详情点击以下链接：[%s]", fileName, ip, filePath,
                            jobInstanceId, JobUtil.getDetailUrl(bizId, jobInstanceId.toString(), ConfDeployAtom.JOB_HOST)));
                    ConfDeployAtom.failedNum.getAndIncrement();
                }
            }
        } catch (Exception e) {
            // A query that throws leaves the job unconfirmed, which counts as a failure like a timeout.
            logger.error(String.format("查询配置[%s]分发到主机[%s]路径[%s]的作业[%s]状态失败", fileName, ip, filePath, jobInstanceId), e);
            ConfDeployAtom.failedNum.getAndIncrement();
        } finally {
            SemaphoreUtil.getInstance().getSemaphore().release();
        }

    }
}
