/*
 * Checks ConfDeployAtom's handling of a missing job host, an unknown node, and an empty node
 * listed beside a rejected push. Mock answers are served in queue order. The first test runs
 * before any JOB_HOST is set, and the later tests pass deploy's configuration.
 */
package com.tencent.bk.devops.atom.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tencent.bk.devops.atom.common.Status;
import com.tencent.bk.devops.atom.pojo.AtomResult;

import java.util.Map;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The job hosts are static and the pool runs once per JVM: the missing host comes first and
 * only the last test reaches the pool.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ConfDeployAtomRulesTest extends AtomTestSupport {

    @Test
    @Order(1)
    void withoutJobHostNothingIsAsked() throws Exception {
        // Only ESB_HOST is configured, so the message must name the missing JOB_HOST key and no
        // request may be made.
        AtomResult result = run(ConfDeployAtom.class, input("nodeIds", "node-1",
                "bkSensitiveConfInfo", Map.of("ESB_HOST", HOST)));

        assertEquals(Status.failure, result.getStatus());
        assertTrue(result.getMessage().contains("[JOB_HOST]"));
        assertEquals(0, server.getRequestCount());
    }

    @Test
    @Order(2)
    void anUnknownNodeFailsWithTheServersMessage() throws Exception {
        // The host lookup answers status 1, and its message goes into the failure text.
        server.enqueue(json("{\"status\":1,\"message\":\"node not found\",\"data\":null}"));

        AtomResult result = run(ConfDeployAtom.class, ConfDeployAtomTest.deploy("node-9"));

        assertEquals("获取节点[node-9]下的主机失败:[node not found]", result.getMessage());
    }

    @Test
    @Order(3)
    void aNodeWithoutHostsIsSkippedAndARejectedPushIsCountedAsFailed() throws Exception {
        // Queue order: no hosts for node-empty, one host for node-1, that host's one config file,
        // then a push rejected with code 1.
        server.enqueue(json("{\"status\":0,\"data\":[]}"));
        server.enqueue(json("{\"status\":0,\"data\":[{\"id\":11,\"ip\":\"127.0.10.1\",\"bkBizId\":2,\"bkCloudId\":\"0\"}]}"));
        server.enqueue(json("{\"status\":0,\"data\":[{\"fileName\":\"a.conf\",\"path\":\"/etc\",\"content\":\"x\"}]}"));
        server.enqueue(json("{\"code\":1,\"message\":\"no permission\",\"data\":null}"));

        AtomResult result = run(ConfDeployAtom.class, ConfDeployAtomTest.deploy("node-empty,node-1"));

        assertEquals(Status.failure, result.getStatus());
        assertEquals("部分配置下发失败，请查询执行日志确认", result.getMessage());
        // Nodes are looked up in the order they are listed.
        assertEquals("/ms/appconfig/api/service/host/node-empty", server.takeRequest().getPath());
        assertEquals("/ms/appconfig/api/service/host/node-1", server.takeRequest().getPath());
        // no job log is polled for the rejected push
        assertEquals(4, server.getRequestCount());
    }
}
