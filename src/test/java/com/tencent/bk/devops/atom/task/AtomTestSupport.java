package com.tencent.bk.devops.atom.task;

import agent.AgentRunner;
import com.tencent.bk.devops.atom.pojo.AtomResult;
import com.tencent.bk.devops.atom.utils.json.JsonUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/**
 * Runs atoms through the agent runner against a MockWebServer on the port that surefire's
 * environment names as gateway, docker host and job platform.
 */
abstract class AtomTestSupport {

    static final int PORT = Integer.getInteger("test.port", 18765);
    static final String HOST = "http://127.0.0.1:" + PORT;

    MockWebServer server;
    private final List<RecordedRequest> seen = new ArrayList<>();

    @BeforeEach
    void startServer() throws IOException {
        server = new MockWebServer();
        server.start(PORT);
    }

    @AfterEach
    void stopServer() throws IOException {
        server.shutdown();
    }

    /** The build fields of a step, to which a test adds the atom's own. */
    static Map<String, Object> input(Object... atomFields) {
        Map<String, Object> input = new LinkedHashMap<>();
        input.put("projectName", "demo");
        input.put("pipelineId", "p-demo");
        input.put("pipelineBuildId", "b-demo");
        input.put("pipelineBuildNum", "7");
        input.put("pipelineTaskId", "t-1");
        input.put("pipelineStartUserId", "alice");
        input.put("pipelineStartUserName", "alice");
        for (int i = 0; i < atomFields.length; i += 2) {
            input.put((String) atomFields[i], atomFields[i + 1]);
        }
        return input;
    }

    static AtomResult run(Class<?> atom, Map<String, Object> input) throws Exception {
        return AgentRunner.run(atom.getName(), JsonUtil.toJson(input));
    }

    /** Answers a request by the first route its path starts with, in the order given; else 404. */
    void routes(Object... prefixAndResponse) {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                for (int i = 0; i < prefixAndResponse.length; i += 2) {
                    if (request.getPath().startsWith((String) prefixAndResponse[i])) {
                        return (MockResponse) prefixAndResponse[i + 1];
                    }
                }
                return new MockResponse().setResponseCode(404);
            }
        });
    }

    /** The requests the server got so far whose path starts with the prefix. */
    List<RecordedRequest> requests(String prefix) throws InterruptedException {
        for (RecordedRequest r; (r = server.takeRequest(10, TimeUnit.MILLISECONDS)) != null; ) {
            seen.add(r);
        }
        List<RecordedRequest> found = new ArrayList<>();
        seen.stream().filter(r -> r.getPath().startsWith(prefix)).forEach(found::add);
        return found;
    }

    /** A coding-repo search answer listing the given repository paths. */
    static MockResponse searchAnswer(String names) {
        StringBuilder instances = new StringBuilder();
        for (String name : names.split(",")) {
            instances.append(instances.length() == 0 ? "" : ",").append("{\"Id\":1,\"Name\":\"").append(name)
                    .append("\",\"RepoId\":1,\"Description\":\"\",\"CreatedAt\":0,\"VersionCount\":1,\"LatestVersionName\":\"1\"}");
        }
        return json("{\"status\":0,\"data\":{\"InstanceSet\":[" + instances + "],\"PageNumber\":1,\"PageSize\":9,\"TotalCount\":9}}");
    }

    static MockResponse json(String body) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(body);
    }
}
