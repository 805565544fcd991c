/*
 * Validates task parameters and deletes Kubernetes deployments through the environment service
 * behind the gateway. checkParam must pass before doDeleteDeploys runs, because the delete reads
 * the same fields without null checks. Both report only by changing the result passed in.
 */
package com.tencent.bk.devops.atom.task.service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.tencent.bk.devops.atom.common.Status;
import com.tencent.bk.devops.atom.pojo.AtomResult;
import com.tencent.bk.devops.atom.task.pojo.KubeParam;
import com.tencent.bk.devops.atom.pojo.Result;
import com.tencent.bk.devops.atom.utils.http.OkHttpUtils;
import com.tencent.bk.devops.atom.utils.json.JsonUtil;

import java.util.HashMap;
import java.util.List;
import java.util.StringJoiner;
import java.util.function.BiConsumer;
import java.util.function.BiPredicate;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KubernetesExecutor {

    private KubernetesExecutor() {
    }

    private static final Logger logger = LoggerFactory.getLogger(KubernetesExecutor.class.getName());

    /**
     * Read once when the class loads; if the variable is unset, String.format writes the text null
     * at the start of the URL.
     */
    private static final String DEVOPS_GATEWAY = System.getenv("devops_gateway");
    private static final String AUTH_HEADER_USER_ID = "X-DEVOPS-UID";

    /**
     * Turns ["a","b"] into deployNames=a&deployNames=b; an empty list gives an empty string, so
     * the URL ends in a bare &.
     */
    static final Function<List<String>, String> deploymentsToQuery = it -> {
        StringJoiner queryDeployments = new StringJoiner("&");
        it.forEach(s -> {
            queryDeployments.add(String.format("deployNames=%s", s));
        });
        return queryDeployments.toString();
    };

    public static final BiConsumer<KubeParam, AtomResult> doDeleteDeploys = (param, result) -> {

        String credentialId = param.getCredentialId();

        String namespace = param.getNamespace();

        // The deployments parameter is a JSON array of names, for example ["web","api"].
        List<String> deployments = JsonUtil.fromJson(param.getDeployments(), new TypeReference<List<String>>() {
        });

        String queryDeployments = deploymentsToQuery.apply(deployments);

        String url = String.format("%s/ms/environment/api/service/kubernetes/deployments/%s/%s?namespace=%s&%s",
                DEVOPS_GATEWAY, param.getProjectName(), credentialId, namespace, queryDeployments);

        logger.info("url: {}", url);

        // 调用接口需要身份认证, 使用流水线启动用户的身份
        String userId = param.getPipelineStartUserName();
        // Capacity 2 with load factor 1.0 holds the single header without resizing.
        HashMap<String, String> header = new HashMap<>(2, 1.0f);
        header.put(AUTH_HEADER_USER_ID, userId);

        String response = OkHttpUtils.doDelete(url, header);
        Result<Boolean> booleanResult = JsonUtil.fromJson(response, new TypeReference<Result<Boolean>>() {
        });

        // Failure covers both a non-ok response and an ok response whose data is false or null; on
        // success the result is left untouched.
        if (booleanResult.isNotOk() || !Boolean.TRUE.equals(booleanResult.getData())) {
            logger.warn("删除 Deployment 返回信息: " + booleanResult);
            result.setStatus(Status.failure);
            result.setMessage("删除 Deployment 失败, " + booleanResult.getMessage());
        }
    };

    /**
     * Returns false after setting error status when the parameter object or any of the three
     * fields is missing or blank.
     */
    public static final BiPredicate<KubeParam, AtomResult> checkParam = (param, result) -> {
        if (param == null) {
            result.setStatus(Status.error);
            result.setMessage("Param can't be null.");
            return false;
        }

        String credentialId = param.getCredentialId();
        String namespace = param.getNamespace();
        String deployments = param.getDeployments();
        // Null is tested before trim so the trim calls cannot throw; whitespace-only values such
        // as "  " are rejected too.
        if ((credentialId == null || namespace == null || deployments == null) ||
                (credentialId.trim().isEmpty() || namespace.trim().isEmpty() || deployments.trim().isEmpty())) {
            result.setStatus(Status.error);
            result.setMessage("Param can't be null.");
            return false;
        }
        return true;
    };
}
