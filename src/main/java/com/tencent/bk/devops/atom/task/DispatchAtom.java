/*
 * Starts another pipeline, which may be in a different project, as a plugin step, and can wait for
 * that build to finish. execute validates the target project and pipeline ids and asks the gateway
 * whether the target pipeline exists. It then hands the step parameters to PipeLineResourceApi to
 * start the build. Unless asynchronous is "true", it polls the new build's status and turns the
 * outcome into the shared AtomResult. doGet writes to the result field, so execute must assign
 * that field before calling it.
 */
package com.tencent.bk.devops.atom.task;

import com.alibaba.fastjson.JSONObject;
import com.tencent.bk.devops.atom.AtomContext;
import com.tencent.bk.devops.atom.api.SdkEnv;
import com.tencent.bk.devops.atom.common.Status;
import com.tencent.bk.devops.atom.pojo.AtomResult;
import com.tencent.bk.devops.atom.spi.AtomService;
import com.tencent.bk.devops.atom.spi.TaskAtom;
import com.tencent.bk.devops.atom.task.api.PipeLineResourceApi;
import com.tencent.bk.devops.atom.task.pojo.AtomParam;
import com.tencent.bk.devops.atom.utils.http.OkHttpUtils;
import com.tencent.bk.devops.atom.utils.json.JsonUtil;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@AtomService(paramClass = AtomParam.class)
public class DispatchAtom implements TaskAtom<AtomParam> {
    private static final Logger logger = LoggerFactory.getLogger(DispatchAtom.class);
    /**
     * Assigned from the context at the start of execute, and also written by doGet, which marks
     * the step failed when the gateway reports a non-zero status.
     */
    private AtomResult result;

    public void execute(AtomContext<AtomParam> atomContext) {
        AtomParam param = atomContext.getParam();
        logger.info("the param is :{}", JsonUtil.toJson(param));

        result = atomContext.getResult();
//        验证参数
        checkParam(param, result);

        // checkParam reports a problem only by setting the status to failure, so this check is
        // what stops the run after a bad parameter.
        if (result.getStatus() != Status.success) {
            return;
        }

        // For call project p1 and call pipeline pl1 this is the gateway host followed by
        // /ms/process/api/service/pipelines/p1/pl1/getPipelineInfo.
        String pipelineInfoUrl = SdkEnv.getGatewayHost() + "/ms/process/api/service/pipelines/" + param.getCallProjectId()+ "/" + param.getCallPipelineId() + "/getPipelineInfo";
        JSONObject jsonResponse = doGet(pipelineInfoUrl);
        // An absent data object is taken to mean the called pipeline was not found, and the
        // message names its id.
        if (jsonResponse.getJSONObject("data") == null) {
            result.setStatus(Status.failure);
            result.setMessage("要调用的流水线" + param.getCallPipelineId() + "不存在,请检查流水线是否还存在!");
            return;
        }

        PipeLineResourceApi pipeLineResourceApi;
        JSONObject dispatchResult = null;
        String buildId;
        String projectId;
        JSONObject pipelineInfo;
        try {
            pipeLineResourceApi = new PipeLineResourceApi();
            dispatchResult = pipeLineResourceApi.dispatchPipeline(param);
            // The start call's data object is null when no build came back, and the step then
            // fails without a message.
            if (dispatchResult == null) {
                result.setStatus(Status.failure);
                return;
            }

            // Only the exact string "true" means start without waiting; any other value, such as
            // "TRUE", waits for the child build.
            if (!param.getAsynchronous().equals("true")) {
                // The build id and project id from the start response identify the child build to
                // poll.
                buildId = dispatchResult.get("id").toString();
                projectId = dispatchResult.get("projectId").toString();
                pipelineInfo = pipeLineResourceApi.getPipelineStatus(projectId, param.getCallPipelineId(), buildId);
                // Waits while the child build is queued or running; any end other than SUCCEED fails
                // the step.
                while (pipelineInfo.get("status") == null || pipelineInfo.get("status").equals("RUNNING")
                        || pipelineInfo.get("status").equals("QUEUE")) {
                    pipelineInfo = pipeLineResourceApi.getPipelineStatus(projectId, param.getCallPipelineId(), buildId);
                }
                if (!pipelineInfo.get("status").equals("SUCCEED")) {
                    result.setStatus(Status.failure);
                    result.setMessage("被调用的流水线构建" + buildId + "执行状态为" + pipelineInfo.get("status"));
                    return;
                }
            }
            // Reached after an asynchronous start or after the child build ended in SUCCEED.
            result.setStatus(Status.success);
        } catch (IOException e) {
            result.setStatus(Status.failure);
            result.setMessage(e.getMessage());
            return;
        }
        logger.info("end.........");
    }

    /**
     * Fetches the URL and parses the body as a JSON object. It flags failure on result when the
     * "status" field, read as text, is not "0", but still returns the response so the caller can
     * inspect data.
     */
    private JSONObject doGet(String url) {
        logger.info("url:{}", url);
        JSONObject jsonResponse = (JSONObject) JSONObject.parse(OkHttpUtils.doGet(url));
        logger.info(jsonResponse.get("status").toString());

        if (!jsonResponse.get("status").toString().equals("0")) {
            result.setStatus(Status.failure);
        }
        logger.info("response is {}", jsonResponse);
        return jsonResponse;
    }

    /**
     * Checks the project id first and returns as soon as it fails, so only one message is set;
     * blank covers null, empty and whitespace-only ids.
     */
    private void checkParam(AtomParam param, AtomResult result) {
        if (StringUtils.isBlank(param.getCallProjectId())) {
            result.setStatus(Status.failure);
            result.setMessage("要启动的项目不能为空!");
            return;
        }
        if (StringUtils.isBlank(param.getCallPipelineId())) {
            result.setStatus(Status.failure);
            result.setMessage("要启动的流水线不能为空!");
        }
    }
}
