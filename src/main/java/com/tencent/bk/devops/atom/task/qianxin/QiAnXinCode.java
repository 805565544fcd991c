/*
 * Drives one code scan on a remote code-security server over its REST API and publishes the
 * resulting PDF report to a generic artifact repository. The methods share no state besides the
 * logger, so their order comes from the data they pass along. projectDetails yields the
 * ProjectDetailsInfo that codeInfo needs to rewrite the matching repository's settings.
 * checkByCodeName starts the scan and returns the CodeCheckInfo from which Codeschedule, BugType
 * and CodeReport read the first task. CodeReport returns the ReportResponse whose report key
 * CodeReportLoad downloads and uploads, and every server call sends the caller's header map
 * unchanged.
 */
package com.tencent.bk.devops.atom.task.qianxin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.tencent.bk.devops.atom.api.SdkEnv;
import com.tencent.bk.devops.atom.api.impl.CredentialApi;
import com.tencent.bk.devops.atom.exception.AtomException;
import com.tencent.bk.devops.atom.task.pojo.AtomParam;
import com.tencent.bk.devops.atom.task.pojo.BugTypeResponse;
import com.tencent.bk.devops.atom.task.pojo.CodeCheckInfo;
import com.tencent.bk.devops.atom.task.pojo.CodeTaskStatus;
import com.tencent.bk.devops.atom.task.pojo.CodeTreviseInfo;
import com.tencent.bk.devops.atom.task.pojo.ProjectCodeName;
import com.tencent.bk.devops.atom.task.pojo.ProjectDetailsInfo;
import com.tencent.bk.devops.atom.task.pojo.ReportExport;
import com.tencent.bk.devops.atom.task.pojo.ReportResponse;
import com.tencent.bk.devops.atom.utils.http.OkHttpUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import okhttp3.ResponseBody;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QiAnXinCode {

    private static final Logger logger = LoggerFactory.getLogger(QiAnXinCode.class);

    /**
     * 获取项目详细信息
     */
    public ProjectDetailsInfo projectDetails(AtomParam param,
                                             String qiAnXinUrl,
                                             Map<String, String> headers) {
        // The project name is inserted as given, without URL encoding, so the caller must supply a
        // name that is valid inside a query string.
        String url = String.format(
                "%s/codesafeapi/project/name" +
                        "?name=%s", qiAnXinUrl, param.getQaxProjectName());
        logger.info("url:" + url);
        // 只记录请求头名称，不记录其中的凭据
        logger.info("headers:" + (headers == null ? null : headers.keySet()));
        // The whole GET body is deserialised into ProjectDetailsInfo; codeInfo later relies on its
        // codescfgBatchs list and its pkPj key.
        ProjectDetailsInfo projectDetailsInfo = JSON.parseObject(OkHttpUtils.doGet(url, headers), ProjectDetailsInfo.class);
        logger.info("项目关键信息如下:{}", projectDetailsInfo);
        return projectDetailsInfo;
    }

    /**
     * 获取 json 串中的mavenRepositories id
     */
    public List<Integer> mavenRepositories (Integer confId,
                                            String qiAnXinUrl,
                                            Map<String, String> headers){
        // confId is the pkPjConfig of the matched repository configuration, as passed in from
        // codeInfo.
        String url = String.format("%s/codesafeapi/project/conf/%s", qiAnXinUrl,confId);
        JSONObject jsonObject = JSON.parseObject(OkHttpUtils.doGet(url, headers));
        // Walks data.codeVO.mavenRepositories in the response; if any level is absent, the chained
        // getters return null and the call fails with a NullPointerException.
        JSONArray mavenArray = jsonObject.getJSONObject("data").getJSONObject("codeVO").getJSONArray("mavenRepositories");
        List<Integer> mavenIdArray = new ArrayList<>();
        // Keeps the server's order and only the pkMavenRepository key of each entry, so an empty
        // array gives an empty list.
        for (int i = 0; i < mavenArray.size(); i++) {
            mavenIdArray.add(mavenArray.getJSONObject(i).getInteger("pkMavenRepository"));
        }
        return mavenIdArray;
    }

    /**
     * 修改项目下对应的项目的代码库信息
     */
    public void codeInfo(AtomParam param,
                         ProjectDetailsInfo projectDetailsInfo,
                         String qiAnXinUrl,
                         Map<String, String> headers) {
        logger.info("修改项目下代码库相关信息");
        CredentialApi credentialApi = new CredentialApi();
        CodeTreviseInfo.Vcs vcs = null;
        // Only configurations whose codeName equals the task's code name are kept; when several
        // match, every later step uses the first one (index 0).
        List<ProjectDetailsInfo.CodescfgBatchs> codescfgBatchs =
                projectDetailsInfo.getCodescfgBatchs().stream()
                        .filter(i -> i.getCodeVO().getCodeName().equals(param.getCodeName()))
                        .collect(Collectors.toList());

        // An empty match stops the task before any credential lookup or PUT request is made.
        if (codescfgBatchs.isEmpty()){
            throw new AtomException("代码库不存在，请检查是否为名称输入错误");
        }

        // vcs 配置
        if (param.getCodeType().equals("GIT")) {
            vcs = new CodeTreviseInfo.Vcs(2,
                    param.getGitBranchName(),
                    param.getCodeUrl(),
                    (String) ((Map<?, ?>) credentialApi.getCredential(param.getCredentialId()).getData()).get("username"),
                    (String) ((Map<?, ?>) credentialApi.getCredential(param.getCredentialId()).getData()).get("password"),
                    0);

        } else if (param.getCodeType().equals("SVN")){
            vcs = new CodeTreviseInfo.Vcs(1,
                    param.getCodeUrl(),
                    (String) ((Map<?, ?>) credentialApi.getCredential(param.getCredentialId()).getData()).get("username"),
                    (String) ((Map<?, ?>) credentialApi.getCredential(param.getCredentialId()).getData()).get("password"),
                    0);
        }
        // 代码库为maven或gradle项目时，添加mavenId
        if (codescfgBatchs.get(0).getCodeVO().getCodeProjectType() != 0){
            logger.info("项目类型为:{}",codescfgBatchs.get(0).getCodeVO().getCodeProjectType());
            logger.info("开始获取maven ID");
            List<Integer> mavenRepositories = mavenRepositories(codescfgBatchs.get(0).getPkPjConfig(), qiAnXinUrl, headers);
            logger.info("Maven ID集合为:{}",mavenRepositories);
            codescfgBatchs.get(0).getCodeVO().setMavenRepositories(mavenRepositories);
        }

        // 设置编译环境
        boolean j2ee = "Y".equals(codescfgBatchs.get(0).getCodeVO().getIsJ2ee());
        CodeTreviseInfo.Java java = null;
        // Type 0 sends neither a Gradle version nor repositories, type 1 sends repositories only,
        // and type 2 sends both; any other type leaves java null.
        switch (codescfgBatchs.get(0).getCodeVO().getCodeProjectType()) {
            case 0:
                java = new CodeTreviseInfo.Java(j2ee,
                        codescfgBatchs.get(0).getCodeVO().getJdkVersion(),
                        codescfgBatchs.get(0).getCodeVO().getCodeProjectType(),
                        null,
                        null);
                break;
            case 1:
                java = new CodeTreviseInfo.Java(j2ee,
                        codescfgBatchs.get(0).getCodeVO().getJdkVersion(),
                        codescfgBatchs.get(0).getCodeVO().getCodeProjectType(),
                        null,
                        codescfgBatchs.get(0).getCodeVO().getMavenRepositories());
                break;
            case 2:
                java = new CodeTreviseInfo.Java(j2ee,
                        codescfgBatchs.get(0).getCodeVO().getJdkVersion(),
                        codescfgBatchs.get(0).getCodeVO().getCodeProjectType(),
                        codescfgBatchs.get(0).getCodeVO().getGradleVersion(),
                        codescfgBatchs.get(0).getCodeVO().getMavenRepositories());
                break;
        }
        // The key and increment setting are copied from the matched configuration; the name, VCS
        // and build settings come from the task parameters.
        CodeTreviseInfo codeTreviseInfo = new CodeTreviseInfo(codescfgBatchs.get(0).getPkCode(),
                0,
                param.getCodeName(),
                codescfgBatchs.get(0).getCodeVO().getIncrement(),
                vcs,
                java);

        // The PUT targets the project's pkPj, and its outcome is only logged, so a rejected update
        // does not stop the task.
        String url = String.format("%s/codesafeapi/project/%s/code",qiAnXinUrl , projectDetailsInfo.getPkPj());
        String jsonResponse = OkHttpUtils.doPut(url, JSON.toJSONString(codeTreviseInfo), headers);
        JSONObject jsonObject = JSONObject.parseObject(jsonResponse);
        logger.info("修改代码库操作结果：" + jsonObject.getString("retInfo"));
    }

    /**
     * 根据代码库名称开启检测任务
     */
    public CodeCheckInfo checkByCodeName(AtomParam param,
                                          String qiAnXinUrl,
                                          Map<String, String> headers){
        logger.info("将开启代码检测\n检测项目名称：{}\n检测代码库名称：{}", param.getQaxProjectName(), param.getCodeName());
        // The scan is selected by project name plus repository name, the same repository name that
        // codeInfo matched against.
        ProjectCodeName projectCodeName = new ProjectCodeName(param.getQaxProjectName(), param.getCodeName());
        String url = String.format("%s/codesafeapi/project/checkByCodeName",qiAnXinUrl);
        CodeCheckInfo codeCheckInfo = JSON.parseObject(
                OkHttpUtils.doPost(url,
                        JSON.toJSONString(projectCodeName), headers), CodeCheckInfo.class);
        logger.info("开启检测任务请求结果：{}", codeCheckInfo);
        return codeCheckInfo;
    }

    /**
     * 检测代码库任务是否执行完毕
     */
    public void Codeschedule(CodeCheckInfo codeCheckInfo,
                             String qiAnXinUrl,
                             Map<String, String> headers)
            throws InterruptedException {
        // Only the first task in the check result is tracked; if its starting status is already 2
        // or 3, the loop is skipped and no request is made.
        Integer taskToolStatus = codeCheckInfo.getData().get(0).getTaskStatus();
        logger.info("开始检测代码任务执行状态");
        // Polls the progress endpoint with no attempt limit. The method returns only once the
        // server reports status 2 or 3, unless an exception or an interrupt ends it first.
        while (2 != taskToolStatus && 3 != taskToolStatus ){
            String url = String.format("%s/codesafeapi/schedule/%s/progress", qiAnXinUrl, codeCheckInfo.getData().get(0).getPkTask());
            String jsonResponse = OkHttpUtils.doGet(url, headers);
            JSONObject jsonObject = JSONObject.parseObject(jsonResponse);
            taskToolStatus = jsonObject.getJSONObject("data").getInteger("taskToolStatus");
            logger.info("目前状态为{}", CodeTaskStatus.getValue(taskToolStatus));
            // The sleep also runs after the final status arrives, so three polls cost about
            // fifteen seconds of sleeping in total.
            Thread.sleep(5000);
        }
        logger.info("任务最终状态为{}", CodeTaskStatus.getValue(taskToolStatus));

    }

    /**
     * 获取漏洞类型
     */
    public BugTypeResponse BugType(CodeCheckInfo codeCheckInfo,
                                       String qiAnXinUrl,
                                       Map<String, String> headers){

        logger.info("开始查询检测结果中的缺陷类型");
        // Reads bug types only for the first task, the same pkTask that Codeschedule waited on.
        String url = String.format("%s/codesafeapi/result/%s/bugType", qiAnXinUrl, codeCheckInfo.getData().get(0).getPkTask());
        BugTypeResponse bugTypeResponse = JSON.parseObject(
                OkHttpUtils.doGet(url, headers),
                BugTypeResponse.class);
        logger.info("检测的缺陷类型如下：\n{}", bugTypeResponse);
        return bugTypeResponse;
    }

    /**
     * 导出 PDF 报告
     */
    public ReportResponse CodeReport(AtomParam param,
                                     CodeCheckInfo codeCheckInfo,
                                     String qiAnXinUrl,
                                     List<String> ruleCodeList,
                                     Map<String, String> headers){
        logger.info("开始导出报告");
        // Fixed audit status codes sent in the export request; the list is rebuilt on each call.
        ArrayList<Integer> auditStatus = new ArrayList<>();
        auditStatus.add(0);
        auditStatus.add(6);
        auditStatus.add(9);
        auditStatus.add(10);
        String url = String.format("%s/codesafeapi/report/export",qiAnXinUrl);
        // The report name is the pipeline name and build number joined with no separator, e.g.
        // pipeline "scan" with build 12 becomes "scan12". The caller's rule codes are passed
        // through unchanged.
        ReportExport reportExport = new ReportExport(codeCheckInfo.getData().get(0).getPkTask(),
                "Y",
                "Y",
                "Y",
                "Y",
                1,
                param.getPipelineName() + param.getPipelineBuildNum(),
                ruleCodeList,
                "N",
                "Y",
                "Y",
                auditStatus,
                1,
                0,
                0);

        // CodeReportLoad needs the pkReport inside data; a reply without data makes that later
        // call fail with a NullPointerException.
        ReportResponse reportResponse = JSON.parseObject(OkHttpUtils.doPost(url, JSON.toJSONString(reportExport),headers), ReportResponse.class);

        logger.info("导出报告结果如下：{}",reportResponse);

        return reportResponse;
    }

    /**
     * 获取 PDF 报告并上传，返回下载链接
     */
    public String CodeReportLoad(AtomParam param,
                               ReportResponse reportResponse,
                               String qiAnXinUrl,
                               Map<String, String> headers,
                               String bkrepoBasicAuth) throws IOException {
        // The upload path is keyed by pipeline name and build number, e.g. pipeline "scan" with
        // build 12 gives /QiAnXinReport/scan/12/codeReport.pdf, so repeating the same pair targets
        // the same path.
        String matchPath = String.format("/QiAnXinReport/%s/%s/codeReport.pdf",param.getPipelineName(),param.getPipelineBuildNum());
        logger.info("matchPath：" + matchPath);

        try {
            // A fixed five-second pause separates the export request from the download; an
            // interrupt is rethrown as an unchecked RuntimeException.
            Thread.sleep(5000);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        logger.info("下载文件...");
        String url = String.format("%s/codesafeapi/report/%s/download",qiAnXinUrl,reportResponse.getData().getPkReport());
        // The report is fetched as a stream body, with 5000 passed for each of the three timeouts,
        // and is handed straight to the upload without being read here.
        ResponseBody fileResponseBody = OkHttpUtils.doStreamGet(url, headers, 5000, 5000, 5000);

        logger.info("上传文件...");
        Map<String, String> bkrepoHeaders = new HashMap<>();
        // The upload authenticates with the caller's ready-made Basic credential, not the server
        // headers used for the download.
        String Authorization = String.format("Basic " + bkrepoBasicAuth);
        bkrepoHeaders.put("Authorization", Authorization);
        // The repository host comes from the SDK gateway host with every occurrence of "devops"
        // replaced by "bkrepo", and the file goes under the custom segment of the project's
        // generic path.
        String bkrepoUrl = String.format("%s/generic/%s/custom%s", SdkEnv.getGatewayHost().replace("devops", "bkrepo"), param.getProjectName(),matchPath);
        OkHttpUtils.doStreamPut(bkrepoUrl,fileResponseBody,bkrepoHeaders);

        logger.info("完成代码检测");
        // The returned link points at the web download route for the same path with download=true,
        // and it is also logged as an HTML anchor.
        String fileUrl = String.format("%s/web/generic/%s/custom%s?download=true", SdkEnv.getGatewayHost().replace("devops", "bkrepo"), param.getProjectName(), matchPath);
        logger.info("<a target='_blank' href='{}'>点击下载报告至本地</a>", fileUrl);
        return fileUrl;
    }

}
