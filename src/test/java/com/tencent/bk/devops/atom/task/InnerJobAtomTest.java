/*
 * Runs InnerJobAtom against a mock platform and checks what it sends there. The platform covers
 * bkrepo storage, a node listing, the file download, the workspace host path, node hosts, agent
 * IPs and the job API. platform builds that route table with a chosen job end status, and push
 * builds the atom input. Each test runs the atom and then reads back the requests it recorded. The
 * tests cover the transfer body, grouping of hosts per business, failed and timed-out jobs, and
 * inputs that stop before any job or host call.
 */
package com.tencent.bk.devops.atom.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.tencent.bk.devops.atom.common.Status;
import com.tencent.bk.devops.atom.pojo.AtomResult;

import java.io.File;
import java.nio.file.Path;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InnerJobAtomTest extends AtomTestSupport {

    /**
     * Answer for node-1's hosts: two hosts of business 2, both in cloud "0", which become the
     * transfer targets.
     */
    static final String HOSTS = "{\"status\":0,\"data\":[{\"id\":11,\"ip\":\"127.0.10.1\",\"bkBizId\":2,\"bkCloudId\":\"0\"},"
            + "{\"id\":12,\"ip\":\"127.0.10.2\",\"bkBizId\":2,\"bkCloudId\":\"0\"}]}";

    @TempDir
    Path workspace;

    /** A bkrepo storage holding dist/app.apk, a job platform that ends jobs with jobStatus. */
    Object[] platform(String hosts, int jobStatus) {
        return new Object[]{
            "/ms/artifactory/api/service/artifact/storage/type", json("{\"status\":0,\"data\":\"bkrepo\"}"),
            "/ms/artifactory/api/service/artifact/storage", json("{\"status\":0,\"data\":{\"libraryHost\":\"127.0.0.1:"
                + PORT + "\",\"dockerHost\":\"\",\"username\":\"u\",\"password\":\"p\"}}"),
            "/repository/api/node/page/demo/custom/", json("{\"code\":0,\"data\":{\"records\":["
                + "{\"fullPath\":\"/dist/app.apk\",\"size\":3,\"folder\":false},"
                + "{\"fullPath\":\"/dist/app.apk.md5\",\"size\":3,\"folder\":false}]}}"),
            "/generic/demo/custom/", new MockResponse().setBody("apk"),
            "/api/service/docker/path/getAbsPath", json("{\"status\":0,\"data\":{\"hostPathWorkspace\":\"/host/ws/\"}}"),
            "/ms/appconfig/api/service/host/", json(hosts),
            "/ms/plugin/api/service/blueking/", json("{\"status\":0,\"data\":[{\"ip\":\"127.0.0.1\",\"cloudId\":\"5\",\"agentStatus\":true}]}"),
            "/api/c/compapi/v2/jobv3/fast_transfer_file/", json("{\"code\":0,\"data\":{\"job_instance_id\":42}}"),
            "/api/c/compapi/v2/jobv3/get_job_instance_status/", json("{\"code\":0,\"data\":{\"job_instance\":{\"status\":"
                + jobStatus + "}}}")};
    }

    /**
     * JOB_HOST_V3 in the sensitive config points the job API at the mock server, and CUSTOMIZE
     * selects the custom repository. nodeIds is comma-separated.
     */
    Map<String, Object> push(String archivePath, String nodeIds, int timeout) {
        return input("bkWorkspace", workspace.toString(), "bkSensitiveConfInfo", Map.of("JOB_HOST_V3", HOST),
                "srcType", "CUSTOMIZE", "archivePath", archivePath, "nodeIds", nodeIds,
                "targetPath", "/data/release", "targetAccount", "app", "timeout", timeout);
    }

    @Test
    void pushesTheMatchedRepositoryFilesToTheNodesHosts() throws Exception {
        routes(platform(HOSTS, 3));

        AtomResult result = run(InnerJobAtom.class, push("dist/*.apk", "node-1", 10));

        assertEquals(Status.success, result.getStatus());
        // The whole repository path goes into the download URL as one encoded segment, with each
        // slash as %2F.
        assertEquals("/generic/demo/custom/%2Fdist%2Fapp.apk", requests("/generic/").get(0).getPath());
        JSONObject transfer = JSONObject.parseObject(
                requests("/api/c/compapi/v2/jobv3/fast_transfer_file/").get(0).getBody().readUtf8());
        JSONObject source = transfer.getJSONArray("file_source_list").getJSONObject(0);
        JSONArray files = source.getJSONArray("file_list");
        // Only app.apk is sent, because the .md5 sibling does not match *.apk.
        assertEquals(1, files.size());
        // The source path starts at the host workspace and the pipeline id and ends in a tmp_
        // folder. That folder's numeric suffix varies per run, so the path is matched by pattern.
        assertTrue(files.getString(0).matches("/host/ws/p-demo/1_2/tmp_\\d+/app\\.apk"), files.getString(0));
        // The source server is the agent from the blueking answer, with its cloud id 5.
        assertEquals(JSONArray.parseArray("[{\"bk_cloud_id\":\"5\",\"ip\":\"127.0.0.1\"}]"),
                source.getJSONObject("server").getJSONArray("ip_list"));
        // The targets are node-1's hosts in answer order, each with its own cloud id.
        assertEquals(JSONArray.parseArray("[{\"bk_cloud_id\":\"0\",\"ip\":\"127.0.10.1\"},"
                + "{\"bk_cloud_id\":\"0\",\"ip\":\"127.0.10.2\"}]"), transfer.getJSONObject("target_server").getJSONArray("ip_list"));
        assertEquals("app", transfer.getString("account_alias"));
        assertEquals("/data/release", transfer.getString("file_target_path"));
        // The business id comes from the hosts' bkBizId.
        assertEquals(2, transfer.getIntValue("bk_biz_id"));
        // The status poll carries the same business id and the job_instance_id 42 returned by the
        // transfer call.
        assertTrue(requests("/api/c/compapi/v2/jobv3/get_job_instance_status/").get(0).getPath()
                .contains("&bk_biz_id=2&job_instance_id=42"));
        // The tmp_ download folder is removed from the workspace once the push is done.
        assertEquals(0, workspace.toFile().list((dir, name) -> name.startsWith("tmp_")).length);
    }

    @Test
    void hostsAreMergedPerBusinessInTheOrderTheyFirstAppear() throws Exception {
        String node1 = "{\"status\":0,\"data\":[{\"id\":1,\"ip\":\"127.0.10.1\",\"bkBizId\":2,\"bkCloudId\":\"0\"}]}";
        // node-2 repeats host id 1 under business 2 and adds the same IP under business 3 in cloud
        // 1.
        String node2 = "{\"status\":0,\"data\":[{\"id\":1,\"ip\":\"127.0.10.1\",\"bkBizId\":2,\"bkCloudId\":\"0\"},"
                + "{\"id\":2,\"ip\":\"127.0.10.1\",\"bkBizId\":3,\"bkCloudId\":\"1\"}]}";
        Object[] platform = platform(node1, 3);
        // The node-2 route goes ahead of the general host route, so node-2 gets its own answer
        // while node-1 falls through to the shared one.
        Object[] routes = new Object[platform.length + 2];
        routes[0] = "/ms/appconfig/api/service/host/node-2";
        routes[1] = json(node2);
        System.arraycopy(platform, 0, routes, 2, platform.length);
        routes(routes);

        AtomResult result = run(InnerJobAtom.class, push("dist/*.apk", "node-1,node-2", 10));

        assertEquals(Status.success, result.getStatus());
        var transfers = requests("/api/c/compapi/v2/jobv3/fast_transfer_file/");
        // One transfer is sent per business, business 2 first because it appears first.
        assertEquals(2, transfers.size());
        JSONObject first = JSONObject.parseObject(transfers.get(0).getBody().readUtf8());
        JSONObject second = JSONObject.parseObject(transfers.get(1).getBody().readUtf8());
        assertEquals(2, first.getIntValue("bk_biz_id"));
        // Host id 1, listed by both nodes, is sent only once.
        assertEquals(JSONArray.parseArray("[{\"bk_cloud_id\":\"0\",\"ip\":\"127.0.10.1\"}]"),
                first.getJSONObject("target_server").getJSONArray("ip_list"));
        assertEquals(3, second.getIntValue("bk_biz_id"));
        assertEquals(JSONArray.parseArray("[{\"bk_cloud_id\":\"1\",\"ip\":\"127.0.10.1\"}]"),
                second.getJSONObject("target_server").getJSONArray("ip_list"));
    }

    @Test
    void aFailedOrTimedOutJobFailsTheStep() throws Exception {
        routes(platform(HOSTS, 4));
        // The first run meets status 4. The second meets status 2 with timeout 0, so it gives up
        // after its first poll.
        AtomResult failed = run(InnerJobAtom.class, push("dist/*.apk", "node-1", 10));
        routes(platform(HOSTS, 2));
        AtomResult timedOut = run(InnerJobAtom.class, push("dist/*.apk", "node-1", 0));

        assertEquals(Status.failure, failed.getStatus());
        assertEquals("Job推文件失败", failed.getMessage());
        assertEquals(Status.failure, timedOut.getStatus());
        assertEquals("Job推文件失败", timedOut.getMessage());
        // Across both runs the status API was polled twice, once per run.
        assertEquals(2, requests("/api/c/compapi/v2/jobv3/get_job_instance_status/").size());
    }

    @Test
    void noMatchOrNoJobHostPushesNothing() throws Exception {
        routes(platform(HOSTS, 3));
        // No node under none/ matches, so the run fails before anything is pushed.
        AtomResult noMatch = run(InnerJobAtom.class, push("none/*.zip", "node-1", 10));
        Map<String, Object> noJobHost = push("dist/*.apk", "node-1", 10);
        // Removing JOB_HOST_V3 makes the atom fail while reading its config.
        noJobHost.put("bkSensitiveConfInfo", Map.of());
        AtomResult noConfig = run(InnerJobAtom.class, noJobHost);

        assertEquals(Status.failure, noMatch.getStatus());
        assertEquals("读取环境变量失败", noConfig.getMessage());
        // Neither run reached the job API or the host lookup.
        assertEquals(0, requests("/api/c/compapi/v2/jobv3/").size());
        assertEquals(0, requests("/ms/appconfig/").size());
    }
}
