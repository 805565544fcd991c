/*
 * Drives a full ConfDeployAtom run for one node: the host lookup, the config list for each host,
 * one push per config file, then a poll of the job. Answers are queued in that order, and each
 * recorded request is taken back in the same order to check its path and body.
 */
package com.tencent.bk.devops.atom.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSONObject;
import com.tencent.bk.devops.atom.common.Status;
import com.tencent.bk.devops.atom.pojo.AtomResult;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import okhttp3.mockwebserver.RecordedRequest;
import org.junit.jupiter.api.Test;

/**
 * SemaphoreUtil's pool runs once per JVM, so this class holds the one run that reaches it.
 */
class ConfDeployAtomTest extends AtomTestSupport {

    /**
     * Sets account app and points both JOB_HOST, with a trailing slash, and ESB_HOST at the mock
     * server.
     */
    static Map<String, Object> deploy(String nodeIds) {
        return input("account", "app", "nodeIds", nodeIds,
                "bkSensitiveConfInfo", Map.of("JOB_HOST", HOST + "/", "ESB_HOST", HOST));
    }

    @Test
    void pushesEachConfigFileOfTheNodesHostsAndPollsTheJob() throws Exception {
        server.enqueue(json("{\"status\":0,\"data\":[{\"id\":11,\"ip\":\"127.0.10.1\",\"bkBizId\":2,\"bkCloudId\":\"0\"}]}"));
        // The content is wrapped in appconfig tags; the push must send only the inner text.
        server.enqueue(json("{\"status\":0,\"data\":[{\"fileName\":\"app.conf\",\"path\":\"/etc/app\","
                + "\"content\":\"<appconfig>port=8080</appconfig>\"}]}"));
        // The push answer's job_instance_id, 77, must reappear in the poll body.
        server.enqueue(json("{\"code\":0,\"data\":{\"job_instance_id\":77,\"job_instance_name\":\"push\"}}"));
        server.enqueue(json("{\"code\":0,\"data\":[{\"status\":3,\"is_finished\":true}]}"));

        AtomResult result = run(ConfDeployAtom.class, deploy("node-1"));

        RecordedRequest hosts = server.takeRequest();
        assertEquals("/ms/appconfig/api/service/host/node-1", hosts.getPath());
        assertEquals("alice", hosts.getHeader("X-DEVOPS-UID"));
        // 11 is the host id from the lookup answer.
        assertEquals("/ms/appconfig/api/service/config/relateHost/11/list", server.takeRequest().getPath());
        RecordedRequest push = server.takeRequest();
        assertEquals("/api/c/compapi/v2/job/push_config_file/", push.getPath());
        JSONObject body = JSONObject.parseObject(push.getBody().readUtf8());
        // The content travels as base64 of UTF-8 text and is decoded here to check that the tags
        // were stripped.
        assertEquals("port=8080", new String(Base64.getDecoder().decode(
                body.getJSONArray("file_list").getJSONObject(0).getString("content")), StandardCharsets.UTF_8));
        assertEquals("app.conf", body.getJSONArray("file_list").getJSONObject(0).getString("file_name"));
        assertEquals("/etc/app", body.getString("file_target_path"));
        assertEquals(JSONObject.parseObject("{\"ip\":\"127.0.10.1\",\"bk_cloud_id\":\"0\"}"),
                body.getJSONArray("ip_list").getJSONObject(0));
        assertEquals("app", body.getString("account"));
        // bkBizId 2 is sent as text, as is bk_cloud_id.
        assertEquals("2", body.getString("bk_biz_id"));
        assertEquals("test-app", body.getString("bk_app_code"));
        JSONObject poll = JSONObject.parseObject(server.takeRequest().getBody().readUtf8());
        assertEquals(77, poll.getIntValue("job_instance_id"));
        assertEquals(Status.success, result.getStatus());
    }
}
