/*
 * Runs JobScriptAtom against a mock platform and checks the transfer it builds. The platform
 * covers CMDB node lookup, environment nodes, the pipeline model, a repository search and
 * download, the workspace host path and the job API. platform sets those routes with the paths the
 * search returns and the job end status. push lays field overrides over a default
 * custom-repository input, and transfer reads the first transfer body. The tests check transfers
 * built from IPs or environment nodes, the output file name, a failed job, and early stops on
 * missing config or no match.
 */
package com.tencent.bk.devops.atom.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.tencent.bk.devops.atom.common.Status;
import com.tencent.bk.devops.atom.pojo.AtomResult;
import com.tencent.bk.devops.atom.pojo.StringData;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JobScriptAtomTest extends AtomTestSupport {

    /**
     * Every host setting points at the mock server; one test removes PAAS_HOST to trigger the
     * config check.
     */
    private static final Map<String, String> CONFIG = Map.of("BK_APP_ID", "app", "BK_APP_SECRET", "secret",
            "PAAS_HOST", HOST, "JOB_HOST", HOST, "CONFIG_HOST", HOST);

    @TempDir
    Path workspace;

    void platform(String instanceNames, int jobStatus) {
        routes("/ms/plugin/api/service/blueking/2/listUserEeCmdbNodes",
                json("{\"status\":0,\"data\":[{\"ip\":\"127.0.10.1\",\"cloudId\":\"3\",\"agentStatus\":true}]}"),
                "/ms/environment/api/service/environment/projects/demo/listNodesByEnvIds",
                json("{\"status\":0,\"data\":[{\"nodeHashId\":\"n\",\"nodeId\":\"n\",\"name\":\"n\",\"ip\":\"127.0.10.1\","
                        + "\"nodeStatus\":\"NORMAL\",\"nodeType\":\"CMDB\",\"createdUser\":\"alice\"}]}"),
                "/ms/process/api/service/pipelines/p-demo/model", json("{\"status\":0,\"data\":{\"name\":\"build\"}}"),
                "/ms/coding/api/service/coding-repo/search-by-path", searchAnswer(instanceNames),
                "/ms/coding/api/service/coding-repo/download", new MockResponse().setBody("file"),
                "/api/service/docker/path/getAbsPath", json("{\"status\":0,\"data\":{\"hostPathWorkspace\":\"/host/ws\"}}"),
                "/api/c/compapi/v2/jobv3/fast_transfer_file/", json("{\"code\":0,\"data\":{\"job_instance_id\":8}}"),
                "/api/c/compapi/v2/jobv3/get_job_instance_status/",
                json("{\"code\":0,\"data\":{\"job_instance\":{\"status\":" + jobStatus + "}}}"));
    }

    Map<String, Object> push(Object... fields) {
        Map<String, Object> input = input("bkWorkspace", workspace.toString(), "bkSensitiveConfInfo", CONFIG,
                "bizId", "2", "customize", true, "envType", "NODE", "targetIps", "127.0.10.1,127.0.10.9",
                "regexPaths", "dist/*.apk", "distributeAccount", "app", "targetPath", "/data/s", "maxRunningMins", "10");
        input.putAll(input(fields));
        return new HashMap<>(input);
    }

    JSONObject transfer() throws InterruptedException {
        return JSONObject.parseObject(requests("/api/c/compapi/v2/jobv3/fast_transfer_file/").get(0).getBody().readUtf8());
    }

    @Test
    void pushesTheMatchedFilesToTheIpsAndOutputsTheirNames() throws Exception {
        platform("dist/app.apk,dist/sub/x.apk", 3);

        AtomResult result = run(JobScriptAtom.class, push());

        assertEquals(Status.success, result.getStatus());
        // The output variable holds the file name alone, without its folder.
        assertEquals("app.apk", ((StringData) result.getData().get("outputFilePath")).getValue());
        assertTrue(requests("/ms/plugin/").get(0).getPath().contains("userId=admin"));
        RecordedRequest search = requests("/ms/coding/api/service/coding-repo/search-by-path").get(0);
        // The search runs as the start user alice and asks for the glob's folder, dist/, in the
        // custom repository.
        assertEquals("/ms/coding/api/service/coding-repo/search-by-path?userId=alice", search.getPath());
        assertEquals(JSONObject.parseObject("{\"fullPath\":\"dist/\",\"projectCode\":\"demo\",\"repository\":[\"custom\"]}"),
                JSONObject.parseObject(search.getBody().readUtf8()));
        assertTrue(requests("/ms/coding/api/service/coding-repo/download").get(0).getPath()
                .endsWith("projectCode=demo&repository=custom&fullPath=dist/app.apk"));
        JSONObject transfer = transfer();
        // Files are staged under wait_send_file beneath the host workspace. Here hostPathWorkspace
        // has no trailing slash, and the path still gets a single separator.
        assertEquals(JSONArray.parseArray("[\"/host/ws/p-demo/1_2/wait_send_file/app.apk\"]"),
                transfer.getJSONArray("file_source_list").getJSONObject(0).getJSONArray("file_list"));
        assertEquals(JSONArray.parseArray("[{\"bk_cloud_id\":\"3\",\"ip\":\"127.0.10.1\"},{\"bk_cloud_id\":\"0\",\"ip\":\"127.0.10.9\"}]"),
                transfer.getJSONObject("target_server").getJSONArray("ip_list"));
        assertEquals("app", transfer.getString("account_alias"));
        assertEquals("/data/s", transfer.getString("file_target_path"));
        // The transfer itself is sent as admin, like the CMDB lookup.
        assertEquals("admin", transfer.getString("bk_username"));
    }

    @Test
    void envNodesAndThePipelineRepository() throws Exception {
        platform("pipeline/build/7/app.apk,pipeline/build/7/app.ipa", 3);

        // With ENV, the targets come from env-1's nodes. customize false selects the pipeline
        // repository, where the glob needs no folder.
        AtomResult result = run(JobScriptAtom.class, push("envType", "ENV", "envId", "env-1", "customize", false,
                "regexPaths", "*.apk"));

        assertEquals(Status.success, result.getStatus());
        RecordedRequest nodes = requests("/ms/environment/").get(0);
        // The environment lookup posts the bare env id and runs as the start user.
        assertEquals("env-1", nodes.getBody().readUtf8());
        assertEquals("alice", nodes.getHeader("X-DEVOPS-UID"));
        // The model's pipeline name, build, is part of the search folder pipeline/build/7.
        assertEquals("/ms/process/api/service/pipelines/p-demo/model?projectId=demo", requests("/ms/process/").get(0).getPath());
        assertEquals(JSONObject.parseObject("{\"fullPath\":\"pipeline/build/7\",\"projectCode\":\"demo\",\"repository\":[\"pipeline\"]}"),
                JSONObject.parseObject(requests("/ms/coding/api/service/coding-repo/search-by-path").get(0).getBody().readUtf8()));
        // In the pipeline repository the download fullPath starts with a slash, unlike the custom
        // one.
        assertTrue(requests("/ms/coding/api/service/coding-repo/download").get(0).getPath()
                .endsWith("repository=pipeline&fullPath=/pipeline/build/7/app.apk"));
        assertEquals(JSONArray.parseArray("[{\"bk_cloud_id\":\"3\",\"ip\":\"127.0.10.1\"}]"),
                transfer().getJSONObject("target_server").getJSONArray("ip_list"));
    }

    @Test
    void aFailedJobFailsWithoutOutput() throws Exception {
        platform("dist/app.apk", 4);

        AtomResult result = run(JobScriptAtom.class, push());

        assertEquals(Status.failure, result.getStatus());
        assertEquals("Job推文件失败", result.getMessage());
        // A failed job sets no output variable.
        assertTrue(result.getData().isEmpty());
    }

    @Test
    void missingConfigOrNoMatchPushesNothing() throws Exception {
        platform("dist/app.apk", 3);
        Map<String, String> noPaasHost = new HashMap<>(CONFIG);
        noPaasHost.remove("PAAS_HOST");

        AtomResult noConfig = run(JobScriptAtom.class, push("bkSensitiveConfInfo", noPaasHost));
        assertTrue(noConfig.getMessage().startsWith("请联系管理员，配置插件私有配置"));
        // A missing PAAS_HOST stops the run before any request at all.
        assertEquals(0, server.getRequestCount());

        AtomResult noMatch = run(JobScriptAtom.class, push("regexPaths", "none/*.zip"));
        assertEquals(Status.failure, noMatch.getStatus());
        // A glob with no match fails without calling the job API.
        assertEquals(0, requests("/api/c/compapi/v2/jobv3/").size());
    }
}
