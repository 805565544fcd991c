/*
 * Runs DispatchAtom, which starts another project's pipeline, against queued answers: pipeline
 * info, its manual startup parameters, the start itself, then detail polls. The tests check
 * several things. Given parameters override startup defaults only for known keys, and values are
 * sent as text. Synchronous runs poll until a final status, while asynchronous runs stop after the
 * start. Blank ids or a missing pipeline stop the step early.
 */
package com.tencent.bk.devops.atom.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.alibaba.fastjson.JSONObject;
import com.tencent.bk.devops.atom.common.Status;
import com.tencent.bk.devops.atom.pojo.AtomResult;

import java.util.Map;

import okhttp3.mockwebserver.RecordedRequest;
import org.junit.jupiter.api.Test;

class DispatchAtomTest extends AtomTestSupport {

    /**
     * Info answer naming the target pipeline; data null instead means the pipeline does not exist.
     */
    private static final String INFO = "{\"status\":0,\"data\":{\"pipelineId\":\"p-target\"}}";
    /**
     * Startup defaults for env, version and region; only these keys can be set by the step.
     */
    private static final String STARTUP = "{\"status\":0,\"data\":[{\"key\":\"env\",\"value\":\"test\"},"
            + "{\"key\":\"version\",\"value\":\"1.0\"},{\"key\":\"region\",\"value\":\"south\"}]}";
    /**
     * The started build is b-9, and its detail is what gets polled.
     */
    private static final String STARTED = "{\"status\":0,\"data\":{\"id\":\"b-9\",\"projectId\":\"other\"}}";

    private static Map<String, Object> dispatch(String project, String pipeline, String asynchronous) {
        // unknown is not a startup key and must be dropped; env and version override the defaults.
        return input("callProjectId", project, "callPipelineId", pipeline, "asynchronous", asynchronous,
                "parameters", "{\"env\":\"prod\",\"version\":\"2.0\",\"unknown\":\"x\"}");
    }

    @Test
    void startsTheCalledPipelineWithMergedParametersAndWaits() throws Exception {
        server.enqueue(json(INFO));
        server.enqueue(json(STARTUP));
        server.enqueue(json(STARTED));
        // RUNNING keeps the step waiting, and SUCCEED on the second poll ends it.
        server.enqueue(json("{\"status\":0,\"data\":{\"status\":\"RUNNING\"}}"));
        server.enqueue(json("{\"status\":0,\"data\":{\"status\":\"SUCCEED\"}}"));

        AtomResult result = run(DispatchAtom.class, dispatch("other", "p-target", "false"));

        assertEquals("/ms/process/api/service/pipelines/other/p-target/getPipelineInfo", server.takeRequest().getPath());
        // The startup info is requested as the step's start user.
        assertEquals("/ms/process/api/build/subpipeline/projects/other/pipelines/p-target/manualStartupInfo?userId=alice",
                server.takeRequest().getPath());
        RecordedRequest start = server.takeRequest();
        // taskId is the step's pipelineTaskId, t-1.
        assertEquals("/ms/process/api/build/subpipeline/projects/other/pipelines/p-target"
                + "/atoms/CrossProjectDispatchPipeline/startByPipeline?taskId=t-1&runMode=admin", start.getPath());
        // Merged body: env and version come from the step, region from the defaults, and unknown
        // is gone.
        assertEquals(JSONObject.parseObject("{\"env\":\"prod\",\"version\":\"2.0\",\"region\":\"south\"}"),
                JSONObject.parseObject(start.getBody().readUtf8()));
        // The headers carry the calling build's project, pipeline and build, not the target's.
        assertEquals("demo", start.getHeader("X-DEVOPS-PROJECT-ID"));
        assertEquals("p-demo", start.getHeader("X-DEVOPS-PIPELINE-ID"));
        assertEquals("b-demo", start.getHeader("X-DEVOPS-BUILD-ID"));
        assertEquals("/ms/process/api/build/subpipeline/subPipeline/other/p-target/b-9/detail",
                server.takeRequest().getPath());
        // Five requests: info, startup, start and two detail polls.
        assertEquals(5, server.getRequestCount());
        assertEquals(Status.success, result.getStatus());
    }

    @Test
    void numbersAreSentAsTextAndAQueuedChildIsAwaitedButOneThatFailsFailsTheStep() throws Exception {
        server.enqueue(json(INFO));
        server.enqueue(json(STARTUP));
        server.enqueue(json(STARTED));
        // QUEUE keeps polling just as RUNNING does; FAILED ends the wait.
        server.enqueue(json("{\"status\":0,\"data\":{\"status\":\"QUEUE\"}}"));
        server.enqueue(json("{\"status\":0,\"data\":{\"status\":\"FAILED\"}}"));

        AtomResult result = run(DispatchAtom.class, input("callProjectId", "other", "callPipelineId", "p-target",
                "asynchronous", "false", "parameters", "{\"version\":2,\"env\":true}"));

        // The number 2 and the boolean true arrive as the strings "2" and "true".
        assertEquals(JSONObject.parseObject("{\"env\":\"true\",\"version\":\"2\",\"region\":\"south\"}"),
                JSONObject.parseObject(requests("/ms/process/api/build/subpipeline/projects/other/pipelines/p-target/atoms")
                        .get(0).getBody().readUtf8()));
        assertEquals(5, server.getRequestCount());
        assertEquals(Status.failure, result.getStatus());
        assertEquals("被调用的流水线构建b-9执行状态为FAILED", result.getMessage());
    }

    @Test
    void asynchronousReturnsRightAfterTheStart() throws Exception {
        server.enqueue(json(INFO));
        server.enqueue(json(STARTUP));
        server.enqueue(json(STARTED));

        AtomResult result = run(DispatchAtom.class, dispatch("other", "p-target", "true"));

        // Asynchronous mode makes no detail poll after the start.
        assertEquals(3, server.getRequestCount());
        assertEquals(Status.success, result.getStatus());
    }

    @Test
    void aMissingPipelineOrStartFails() throws Exception {
        // Info with null data makes the step fail after a single request.
        server.enqueue(json("{\"status\":0,\"data\":null}"));
        AtomResult missing = run(DispatchAtom.class, dispatch("other", "p-gone", "false"));
        assertEquals(Status.failure, missing.getStatus());
        assertEquals("要调用的流水线p-gone不存在,请检查流水线是否还存在!", missing.getMessage());
        assertEquals(1, server.getRequestCount());

        server.enqueue(json(INFO));
        server.enqueue(json(STARTUP));
        // A start refused with status 1 fails the step without a message.
        server.enqueue(json("{\"status\":1,\"message\":\"busy\"}"));
        AtomResult notStarted = run(DispatchAtom.class, dispatch("other", "p-target", "false"));
        assertEquals(Status.failure, notStarted.getStatus());
        assertNull(notStarted.getMessage());
        // The count includes the first run's request: 1 + 3 = 4.
        assertEquals(4, server.getRequestCount());
    }

    @Test
    void blankIdsStopBeforeAnyRequestProjectFirst() throws Exception {
        // The project is checked before the pipeline, so with both blank the project is reported.
        assertEquals("要启动的项目不能为空!", run(DispatchAtom.class, dispatch(" ", "", "false")).getMessage());
        assertEquals("要启动的流水线不能为空!", run(DispatchAtom.class, dispatch("other", " ", "false")).getMessage());
        // Neither blank case reaches the server.
        assertEquals(0, server.getRequestCount());
    }
}
