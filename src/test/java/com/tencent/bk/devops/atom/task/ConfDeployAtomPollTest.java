package com.tencent.bk.devops.atom.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.tencent.bk.devops.atom.common.Status;
import com.tencent.bk.devops.atom.pojo.AtomResult;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * SemaphoreUtil's pool runs once per JVM, so this class holds the one run that reaches it.
 */
class ConfDeployAtomPollTest extends AtomTestSupport {

    @Test
    @Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    void aPollThatThrowsCountsAsFailedAndFreesItsPermitForTheNextJob() throws Exception {
        server.enqueue(json("{\"status\":0,\"data\":[{\"id\":11,\"ip\":\"127.0.10.1\",\"bkBizId\":2,\"bkCloudId\":\"0\"}]}"));
        StringBuilder confs = new StringBuilder();
        for (int i = 1; i <= 6; i++) {
            confs.append(i == 1 ? "" : ",").append("{\"fileName\":\"").append(i).append(".conf\",\"path\":\"/etc\",\"content\":\"x\"}");
        }
        server.enqueue(json("{\"status\":0,\"data\":[" + confs + "]}"));
        for (int i = 1; i <= 6; i++) {
            server.enqueue(json("{\"code\":0,\"data\":{\"job_instance_id\":" + i + "}}"));
        }
        // five permits: the first five jobs' queries get no JSON, then the sixth job is polled
        for (int i = 1; i <= 5; i++) {
            server.enqueue(json("not json"));
        }
        server.enqueue(json("{\"code\":0,\"data\":[{\"status\":3,\"is_finished\":true}]}"));

        AtomResult result = run(ConfDeployAtom.class, ConfDeployAtomTest.deploy("node-1"));

        assertEquals(Status.failure, result.getStatus());
        assertEquals("部分配置下发失败，请查询执行日志确认", result.getMessage());
        assertEquals(14, server.getRequestCount());
    }
}
