/*
 * Wraps the process service's sub-pipeline endpoints that start another pipeline and read a
 * build's state, using buildGet, buildPost and request inherited from BaseApi. dispatchPipeline
 * first fetches the target's manual startup parameters as a key-to-value template. It overlays the
 * caller's JSON parameters on that template and posts the result with headers naming the calling
 * project, pipeline and build. getPipelineStatus reads one build's detail, which DispatchAtom
 * polls for its status. Every public method returns only the "data" object of the parsed response.
 */
package com.tencent.bk.devops.atom.task.api;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.tencent.bk.devops.atom.api.BaseApi;
import com.tencent.bk.devops.atom.task.pojo.AtomParam;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PipeLineResourceApi extends BaseApi {
    private static final Logger logger = LoggerFactory.getLogger(PipeLineResourceApi.class);

    public JSONObject dispatchPipeline(AtomParam param) throws IOException {
        // The path carries the called project and pipeline and the calling step's task id, and
        // always sets runMode=admin.
        String startPipelinePath = "/ms/process/api/build/subpipeline/projects/" + param.getCallProjectId() + "/pipelines/" + param.getCallPipelineId() +
                "/atoms/CrossProjectDispatchPipeline/startByPipeline?taskId=" + param.getPipelineTaskId() +
                "&runMode=admin";

//        获取要调用的流水线启动参数模板
        Map<String, String> params = subPipManualStartupInfo(param);

//        调用方传的启动参数覆盖模板参数
        JSONObject obj = (JSONObject) JSONObject.parse(param.getParameters());
        // Only keys already in the template are overwritten, so caller keys missing from the
        // template are dropped. A caller value that is not a string, such as a number, is sent as
        // its text.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (obj.containsKey(entry.getKey())) {
                entry.setValue(obj.getString(entry.getKey()));
            }
        }
        // For template {a: "1", b: "2"} and parameters {"b": 5, "c": "x"}, the body holds a = "1"
        // and b = "5".
        String jsonParam = JSONObject.toJSONString(params);
        logger.info("requestParam is " + jsonParam);

        Map<String, String> headers = new HashMap<>();
        // These headers tell the service which project, pipeline and build are making the call.
        headers.put("X-DEVOPS-PROJECT-ID", param.getProjectName());
        headers.put("X-DEVOPS-PIPELINE-ID", param.getPipelineId());
        headers.put("X-DEVOPS-BUILD-ID", param.getPipelineBuildId());

        logger.info("headers is " + headers);

        // The merged parameters are sent as a UTF-8 JSON body.
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonParam);
        Request request = buildPost(startPipelinePath, requestBody, headers);
        String startPipelinePathUrl = request.url().toString();
        logger.info("dispatchPipelineUrl is " + startPipelinePathUrl);

        // The second argument is the failure message, naming the called project and pipeline.
        String responseContent = request(request, "执行[" + param.getCallProjectId() + "]项目下流水线[" + param.getCallPipelineId() + "]失败");
        logger.info("responseContent is " + responseContent);
        JSONObject jsonResponse = (JSONObject) JSONObject.parse(responseContent);

        // Only the data object is returned; it is null when absent, which DispatchAtom treats as a
        // failed start.
        return jsonResponse.getJSONObject("data");
    }

    /**
     * The template comes from the target's manual startup info, requested for the user who started
     * the calling build, with that user name appended to the query as is.
     */
    private Map<String, String> subPipManualStartupInfo(AtomParam param) throws IOException {
        String startupInfoPath = "/ms/process/api/build/subpipeline/projects/" + param.getCallProjectId() +
                "/pipelines/" + param.getCallPipelineId() +
                "/manualStartupInfo?userId=" + param.getPipelineStartUserName();

        Request request = buildGet(startupInfoPath);
        String startupInfoPathUrl = request.url().toString();
        logger.info("startupInfoPathUrl is " + startupInfoPathUrl);
        String responseContent = request(request, "获取[" + param.getCallProjectId() + "]项目下流水线[" + param.getCallPipelineId() + "]启动参数失败");
        logger.info("responseContent is " + responseContent);
        JSONObject jsonResponse = (JSONObject) JSONObject.parse(responseContent);
        // The data is read as an array of objects, each with a "key" and a "value".
        JSONArray data = jsonResponse.getJSONArray("data");

        return parseData(data);
    }

    /**
     * Reads the detail of one build, addressed by project, pipeline and build id; DispatchAtom
     * calls this repeatedly and reads "status" from the returned object.
     */
    public JSONObject getPipelineStatus(String projectId, String pipelineId, String buildId) throws IOException {
        String statusPath = "/ms/process/api/build/subpipeline/subPipeline/" +
                projectId + "/" + pipelineId + "/" + buildId + "/detail";
        Request request = buildGet(statusPath);
        logger.info("startupInfoPathUrl is " + request.url().toString());
        String responseContent = request(request, "获取[" + projectId + "]项目下流水线[" + pipelineId + "]执行状态信息失败");
        logger.info("responseContent is " + responseContent);
        JSONObject jsonResponse = (JSONObject) JSONObject.parse(responseContent);

        return jsonResponse.getJSONObject("data");
    }

    /**
     * Turns each array entry into a map entry. A later duplicate key replaces an earlier one, and
     * a missing key or value is stored as null.
     */
    private Map<String, String> parseData(JSONArray jsonArray) {
        Map<String, String> params = new HashMap<>();
        for (int i = 0; i < jsonArray.size(); i++) {
            JSONObject startUpObject = jsonArray.getJSONObject(i);
            String key = startUpObject.getString("key");
            String value = startUpObject.getString("value");
            params.put(key, value);
        }

        return params;
    }
}
