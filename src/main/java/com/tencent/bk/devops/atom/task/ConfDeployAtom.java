/*
 * Deploys configuration files to hosts through a job platform. execute reads the two platform
 * addresses from the sensitive config, then for each node id lists its hosts, and for each host
 * lists its config files and pushes each file as its own job. Every accepted push hands its job id
 * to a JobLogThread on SemaphoreUtil's shared pool, which polls that job's status. Failed pushes
 * and failed polling add to the static failedNum, which execute checks at the end to fail the
 * step.
 */
package com.tencent.bk.devops.atom.task;

import com.tencent.bk.devops.atom.AtomContext;
import com.tencent.bk.devops.atom.api.SdkEnv;
import com.tencent.bk.devops.atom.exception.AtomException;
import com.tencent.bk.devops.atom.spi.AtomService;
import com.tencent.bk.devops.atom.spi.TaskAtom;
import com.tencent.bk.devops.atom.task.pojo.AtomParam;
import com.tencent.bk.devops.atom.task.pojo.ConfResult;
import com.tencent.bk.devops.atom.task.pojo.ConfResultData;
import com.tencent.bk.devops.atom.task.pojo.HostResult;
import com.tencent.bk.devops.atom.task.pojo.HostResultData;
import com.tencent.bk.devops.atom.task.pojo.JobPushResult;
import com.tencent.bk.devops.atom.task.utils.Base64Util;
import com.tencent.bk.devops.atom.task.utils.JobUtil;
import com.tencent.bk.devops.atom.task.utils.SemaphoreUtil;
import com.tencent.bk.devops.atom.utils.http.OkHttpUtils;
import com.tencent.bk.devops.atom.utils.json.JsonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@AtomService(paramClass = AtomParam.class)
public class ConfDeployAtom implements TaskAtom<AtomParam> {

    private static final Logger logger = LoggerFactory.getLogger(ConfDeployAtom.class);
    /**
     * Set in execute from the task parameters before any deploy; getDeployParams reads both, so
     * they must be assigned first.
     */
    private String account = "";
    private String operator = "";
    /**
     * Project and user headers sent with both appconfig GET requests; filled once per execute.
     */
    private final HashMap<String, String> headers = new HashMap<>();
    static final String APP_CODE = System.getenv("esb_code");
    static final String APP_SECRET = System.getenv("esb_secret");
    static String JOB_HOST = "";
    static String ESB_HOST = "";

    private static final String LIST_CONF_URL = "/ms/appconfig/api/service/config/relateHost/{hostId}/list";
    private static final String LIST_HOST_URL = "/ms/appconfig/api/service/host/{nodeId}";
    private static final String JOB_PUSH_CONFIG_URL = "/api/c/compapi/v2/job/push_config_file/";
    static final String JOB_GET_LOG_URL = "/api/c/compapi/v2/job/get_job_instance_log/";
    private static final String HEADER_PROJECT = "X-DEVOPS-PROJECT-ID";
    private static final String HEADER_USER = "X-DEVOPS-UID";

    /**
     * Shared by every polling task, hence atomic. Each rejected push, each job that ends badly or
     * never finishes, and each failed status query adds one.
     */
    public static AtomicInteger failedNum = new AtomicInteger();

    @Override
    public void execute(AtomContext<AtomParam> atomContext) {
        AtomParam param = atomContext.getParam();
        logger.info("Params are " + JsonUtil.toJson(param));

        // 读取job平台地址
        if (param.getBkSensitiveConfInfo().containsKey("JOB_HOST")) {
            JOB_HOST = StringUtils.stripEnd(param.getBkSensitiveConfInfo().get("JOB_HOST"), "/");
        }
        // Checked after the optional override, so a missing key with no earlier value stops the
        // step before any request is sent.
        if (JOB_HOST.equals("")) {
            throw new AtomException("请在插件私有配置中配置[JOB_HOST]参数（作业平台独立地址,如https://job.example)，否则无法跳转查看执行日志");
        }

        // 获取ESB_HOST
        if (param.getBkSensitiveConfInfo().containsKey("ESB_HOST")) {
            ESB_HOST = StringUtils.stripEnd(param.getBkSensitiveConfInfo().get("ESB_HOST"), "/");
        }
        if (ESB_HOST.equals("")) {
            throw new AtomException("请在插件私有配置中配置[ESB_HOST]参数（PAAS平台独立地址,如https://paas.example)");
        }

        // 任务参数
        account = param.getAccount();
        operator = param.getPipelineStartUserName();

        headers.put(HEADER_PROJECT, param.getProjectName());
        headers.put(HEADER_USER, param.getPipelineStartUserName());

        // 获取参数中的节点ID数组
        String[] nodeIdList = param.getNodeIds().split(",");
        for (String nodeId : nodeIdList) {
            deployConfByNode(nodeId);
        }
        // The failure count is read only after this call, so it includes what the polling tasks
        // have recorded by then.
        SemaphoreUtil.getInstance().waitTerminated();
        // A single failure fails the whole step, even when other files were deployed.
        if (failedNum.get() != 0) throw new RuntimeException("部分配置下发失败，请查询执行日志确认");
    }

    /**
     * 通过一个节点对应的一组host列表下发配置
     *
     * @param nodeId 节点ID
     */
    private void deployConfByNode(String nodeId) {
        // A failed host lookup throws and ends execute, so nodes after this one are not deployed.
        List<HostResultData> hostList = listHosts(nodeId);
        if (hostList.isEmpty()) return;
        for (HostResultData host : hostList) {
            List<ConfResultData> confList = listConf(host.getId().toString());
            deployConf(confList, host.getIp(), host.getBkBizId().toString(), host.getBkCloudId().toString());
        }
    }

    /**
     * 通过节点ID获取对应的一组主机信息
     *
     * @param nodeId 节点ID
     * @return 主机信息列表
     */
    private List<HostResultData> listHosts(String nodeId) {
        // SdkEnv.genUrl resolves the path first; then the node id replaces the placeholder as
        // given, so node 42 gives ".../service/host/42".
        String resStr = OkHttpUtils.doGet(SdkEnv.genUrl(LIST_HOST_URL)
                .replace("{nodeId}", nodeId), headers);
        HostResult hostResult = JsonUtil.fromJson(resStr, HostResult.class);
        // Only status 0 returns the data; any other status throws with the service's message.
        if (hostResult.getStatus() != 0) {
            throw new AtomException(String.format("获取节点[%s]下的主机失败:[%s]", nodeId, hostResult.getMessage()));
        }
        return hostResult.getData();
    }

    /**
     * 通过主机ID获取配置文件
     *
     * @param hostId 主机ID
     */
    private List<ConfResultData> listConf(String hostId) {
        String resStr = OkHttpUtils.doGet(SdkEnv.genUrl(LIST_CONF_URL)
                .replace("{hostId}", hostId), headers);
        ConfResult confResult = JsonUtil.fromJson(resStr, ConfResult.class);
        if (confResult.getStatus() != 0) {
            throw new AtomException(String.format("获取主机[%s]下的配置失败:[%s]", hostId, confResult.getMessage()));
        }
        return confResult.getData();
    }


    /**
     * 配置文件下发job
     *
     * @param confList 配置文件列表
     * @param ip       主机IP
     */
    private void deployConf(List<ConfResultData> confList, String ip, String bizId, String cloudId) {

        // Each file becomes its own push job with a one-file list and a one-host list, so a host
        // with three files starts three jobs and three polling tasks.
        for (ConfResultData confInfo : confList) {
            //组装内容base64
            ArrayList<HashMap<String, String>> fileList = new ArrayList<>();
            fileList.add(new HashMap<String, String>() {{
                // The markers are removed before encoding, so "<appconfig>a=1</appconfig>" is sent
                // as the Base64 of "a=1".
                put("content", Base64Util.strToBase64String(cleanTag(confInfo.getContent())));
                put("file_name", confInfo.getFileName());
            }});

            ArrayList<HashMap<String, String>> ipList = new ArrayList<>();
            ipList.add(new HashMap<String, String>() {
                {
                    put("ip", ip);
                    put("bk_cloud_id", cloudId);
                }
            });
            HashMap<String, Object> deployParams = getDeployParams(bizId, confInfo.getPath(), ipList, fileList);

            //请求分发文件至client目录
            Long jobInstanceId = jobPushFile(deployParams, confInfo.getFileName(), bizId);

            //异步轮询查询作业的执行状态
            JobLogThread jobLogThread = new JobLogThread(jobInstanceId, bizId, operator, deployParams.get("ip_list").toString(), confInfo.getFileName(), confInfo.getPath());
            // The thread receives the text form of the ip list, which it uses only in log
            // messages.
            SemaphoreUtil.getInstance().getThreadPool().execute(jobLogThread);
        }
    }


    //分发文件请求参数
    private HashMap<String, Object> getDeployParams(final String bizId, final String path,
                                                    final ArrayList<HashMap<String, String>> ipList, final ArrayList<HashMap<String, String>> fileList) {
        // Builds the push_config_file body. It reads account and operator from the fields set in
        // execute, and APP_CODE and APP_SECRET are null when their environment variables are
        // unset.
        return new HashMap<String, Object>() {
            {
                put("bk_biz_id", bizId);
                put("account", account);
                //ip列表，用HashMap储存
                put("ip_list", ipList);
                //内容文件下发路径
                put("file_target_path", path);
                //文件名，用HashMap储存
                put("file_list", fileList);
                //应用识别码，取自环境变量esb_code
                put("bk_app_code", APP_CODE);
                //应用秘钥，取自环境变量esb_secret
                put("bk_app_secret", APP_SECRET);
                put("bk_username", operator);
            }
        };
    }


    /**
     * Posts the push request and returns the job instance id, or 0 when the platform answers with
     * a non-zero code.
     */
    private Long jobPushFile(HashMap<String, Object> deployParams, String fileName, String bizId) {
        String pushResultStr = OkHttpUtils.doPost(ESB_HOST + JOB_PUSH_CONFIG_URL,
                JsonUtil.toJson(deployParams));
        JobPushResult jobPushResult = JsonUtil.fromJson(pushResultStr, JobPushResult.class);
        // A rejected push may come without data; its job id is then 0.
        Long jobInstanceId = jobPushResult.getData() == null ? 0L : jobPushResult.getData().getJob_instance_id();

        // On rejection the detail link uses the id read above, which is 0 when data was missing.
        // Returning 0 makes JobLogThread skip this job, so the failure counted here is counted
        // only once.
        if (jobPushResult.getCode() != 0) {
            logger.error(String.format("配置[%s]请求分发到主机[%s]路径[%s]失败:作业ID[%s]，详情点击以下链接", fileName, deployParams.get("ip_list"),
                    deployParams.get("file_target_path"), jobPushResult.getMessage()));
            logger.info(JobUtil.getDetailUrl(bizId, jobInstanceId.toString(), JOB_HOST));
            failedNum.getAndIncrement();
            return 0L;
        }

        logger.info(String.format("配置[%s]正在分发到主机[%s]路径[%s]:作业ID[%s]", fileName, deployParams.get("ip_list"),
                deployParams.get("file_target_path"), jobInstanceId.toString()));
        return jobInstanceId;
    }

    /**
     * Removes every opening and closing appconfig marker anywhere in the text, not only at its
     * ends.
     */
    private String cleanTag(String str) {
        return str.replace("<appconfig>", "").replace("</appconfig>", "");
    }

}
