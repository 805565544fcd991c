/*
 * Pushes archived build artifacts to target hosts through the Job platform and records the outcome
 * on the plugin result. The SDK entry hands off to execute(param, result), which must run first:
 * it loads credentials, the Job URL and the request headers into fields that the later helpers
 * read. distributeTask then downloads the files into a temporary folder in the workspace and maps
 * their paths to paths on the docker host. It resolves target hosts from node ids, grouped by
 * business, and for each business starts a push task and polls it to completion. Any exception
 * becomes a failed result, and the temporary folder is removed at the end.
 */
package com.tencent.bk.devops.atom.task

import com.alibaba.fastjson.JSONObject
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.tencent.bk.devops.atom.AtomContext
import com.tencent.bk.devops.atom.api.SdkEnv
import com.tencent.bk.devops.atom.common.Status
import com.tencent.bk.devops.atom.exception.AtomException
import com.tencent.bk.devops.atom.pojo.AtomResult
import com.tencent.bk.devops.atom.pojo.Result
import com.tencent.bk.devops.atom.spi.AtomService
import com.tencent.bk.devops.atom.spi.TaskAtom
import com.tencent.bk.devops.atom.task.api.ArchiveApi
import com.tencent.bk.devops.atom.task.api.BkrepoArchiveApiImpl
import com.tencent.bk.devops.atom.task.api.JfrogArchiveApiImpl
import com.tencent.bk.devops.atom.task.constant.sourceBizId
import com.tencent.bk.devops.atom.task.exception.OperationException
import com.tencent.bk.devops.atom.task.pojo.CmdbNode
import com.tencent.bk.devops.atom.task.pojo.HostInfo
import com.tencent.bk.devops.atom.task.pojo.HostResult
import com.tencent.bk.devops.atom.task.pojo.HostResultData
import com.tencent.bk.devops.atom.task.pojo.InnerJobParam
import com.tencent.bk.devops.atom.task.pojo.IpDTO
import com.tencent.bk.devops.atom.task.service.JobResourceApi
import com.tencent.bk.devops.atom.task.utils.DirectoryUtil
import com.tencent.bk.devops.atom.task.utils.Keys
import com.tencent.bk.devops.atom.task.utils.OkhttpUtils
import com.tencent.bk.devops.atom.utils.http.OkHttpUtils
import com.tencent.bk.devops.atom.utils.json.JsonUtil

import java.io.File
import java.nio.file.Files

import okhttp3.Request

import org.apache.commons.codec.digest.DigestUtils
import org.apache.commons.lang3.StringUtils
import org.slf4j.LoggerFactory

@AtomService(paramClass = InnerJobParam::class)
class InnerJobAtom : TaskAtom<InnerJobParam> {
    /**
     * Empty until execute(param, result) fills them; the Job calls and the polling read these
     * fields rather than the parameter.
     */
    private var appId = ""
    private var appSecret = ""
    private var projectId = ""
    private var pipelineId = ""
    private var buildId = ""
    private var userId = ""
    private var esbUrlV3 = ""

    /**
     * Path template whose {nodeId} placeholder is replaced in listHosts after SdkEnv.genUrl
     * resolves it.
     */
    private val listHostUrl = "/ms/appconfig/api/service/host/{nodeId}"

    /**
     * Project id and start user headers, set in execute and sent only by listHosts.
     */
    private val header = HashMap<String, String>()

    /**
     * Plugin entry point; the result object is changed in place by the overload, so nothing is
     * returned.
     */
    override fun execute(atomContext: AtomContext<InnerJobParam>) {
        val param = atomContext.param
        logger.info("param:${JsonUtil.toJson(param)}")
        val atomResult = atomContext.result

        execute(param, atomResult)
    }

    /**
     * Reads the Job URL from the private config and the credentials from the esb_code and
     * esb_secret environment variables. If any is blank, a RuntimeException is thrown before
     * distributeTask's try block, so processException never sees it.
     */
    fun execute(param: InnerJobParam, result: AtomResult) {
        logger.info("开始分发文件(Begin to push file)")
        // 读取插件私有配置项
        val esbUrlV3 = getConfigValue(Keys.JOB_HOST_V3, param)

        val appId = System.getenv("esb_code")
        val appSecret = System.getenv("esb_secret")

        // 检查SDK配置项
        if (!checkVariable(appId, appSecret, esbUrlV3)) {
            throw RuntimeException("读取环境变量失败")
        }

        this.appId = appId
        this.appSecret = appSecret
        // The !! cannot fail here because checkVariable already rejected a null or blank URL.
        this.esbUrlV3 = esbUrlV3!!

        this.projectId = param.projectName
        this.pipelineId = param.pipelineId
        this.buildId = param.pipelineBuildId
        this.userId = param.pipelineStartUserName
        header["X-DEVOPS-PROJECT-ID"] = param.projectName
        header["X-DEVOPS-UID"] = param.pipelineStartUserName

        distributeTask(param, result)
    }

    private fun distributeTask(param: InnerJobParam, result: AtomResult) {
        val operator = param.pipelineStartUserName
        val bkWorkspace = param.bkWorkspace
        // The millisecond suffix gives each run its own download folder, and the finally block in
        // this method deletes it.
        val tempDirName = bkWorkspace + File.separatorChar + "tmp_${System.currentTimeMillis()}"
        val workspace = File(tempDirName)
        // Only passed as the starting value to downloadFiles; the destructured count below shadows
        // it.
        var count = 0
        val targetPathStr = param.targetPath

        // Only the exact value "CUSTOMIZE" sets the flag, which is passed on to downloadFiles.
        val isCustom = param.srcType == "CUSTOMIZE"
        logger.info("isCustom:$isCustom")
        val regexPathsStr = param.archivePath
        try {
            // 下载要分发的文件
            val data = archiveApiImpl.downloadFiles(regexPathsStr, isCustom, count, workspace, param)
            // Splits the download result into the file count, the paths to hash and the files to
            // map to host paths.
            val (count, pathList, fileList) = data

            logger.info("$count file(s) will be distribute($fileList)...")

            // No match fails the step with no message set; the finally block still runs.
            if (count == 0) {
                logger.info("匹配不到待分发的文件: $regexPathsStr")
                result.status = Status.failure
                return
            }
            // 打印文件的md5值
            val md5 = pathList.joinToString("\n") { path ->
                val pathMd5 = Files.newInputStream(path).use(DigestUtils::md5Hex)
                "$path $pathMd5"
            }
            logger.info("file md5: \n$md5")

            // 获取文件在目标机器上的目录
            val filePathList = getFilePathList(bkWorkspace, param.pipelineId, fileList)
            logger.info("filePathList:$filePathList")

            // Null comes from getFilePathList when the docker host service returns nothing; an
            // empty list would also fail the step here.
            if (filePathList.isNullOrEmpty()) {
                result.status = Status.failure
                result.message = "获取文件路径错误！"
                return
            }

            logger.info("开始分发文件(Begin to push file)")
            // Yields one entry per distinct business, so a push task is started for each business.
            val targetList = getFinalHosts(param.nodeIds)
            targetList.forEach { item ->
                val iplist = item.targetIpList.toMutableList()

                // A business with no hosts is skipped and the loop moves on to the next one.
                if (iplist.isEmpty()) {
                    return@forEach
                }
                val targetBizId = item.bizId

                // 获取其他业务对应ip云区域Id映射
                val ipCloudMap = getCmdbNodeIpCloudId(operator, targetBizId)
                // 获取蓝鲸业务对应ip云区域Id映射
                val bkCloudMap = getCmdbNodeIpCloudId(operator, sourceBizId)

                logger.info("cmdbNodeIpCloudId:$ipCloudMap, bluekingIpCloudMap:$bkCloudMap")

                // The target business id is passed as both the source and the target business of
                // the push.
                val taskInstanceId = JobResourceApi().sendPushFileRequestV3(
                    appId, appSecret, sourceBizId = targetBizId, esbUrlV3, operator,
                    targetAppId = targetBizId,
                    sourceFilePath = filePathList, targetIpList = iplist, targetPath = targetPathStr,
                    account = param.targetAccount, bluekingIpCloudIdMap = bkCloudMap
                )
                logger.info("taskInstanceId:$taskInstanceId")

                // A non-positive id means the push did not start; the exception is caught below
                // and fails the step.
                if (taskInstanceId <= 0) {
                    logger.error("Job start push file failed.")
                    throw OperationException("Job推文件失败")
                }
                // timeout is in minutes and is turned into seconds, so 10 becomes 600. A null
                // timeout throws at the !!, and a failed business stops the loop, so later
                // businesses are not pushed.
                val isFinish = waitUntilJobDone(appId, taskInstanceId, operator, targetBizId, param.timeout!! * 60)

                if (isFinish) {
                    logger.info("Job execute push file success.")
                } else {
                    logger.error("Job execute push file failed.")
                    throw OperationException("Job推文件失败")
                }
            }
        } catch (e: Exception) {
            // Every exception from the download, path lookup, host lookup or Job calls ends here
            // as a failed result.
            processException(e, result)
        } finally {
            // 删除工作目录
            logger.info("delete file ${workspace.toPath()}")
            // Runs on success, on an early return and on failure alike.
            DirectoryUtil.deleteRecursively(workspace.toPath())
        }
    }

    /**
     * 获取业务下所有主机的IP_cloudId映射
     * @param userId 终端用户Id
     * @param appId 业务Id
     * @return Map(ip, cloudId)
     */
    private fun getCmdbNodeIpCloudId(userId: String, appId: String): Map<String, String> {
        // Asks for the first 10000 nodes only. A non-zero status leaves the map empty, a node with
        // a null ip or cloud id throws at the !!, and a repeated ip keeps the last cloud id.
        val url = SdkEnv.getGatewayHost() +
            "/ms/plugin/api/service/blueking/$appId/listUserEeCmdbNodes?userId=$userId" +
            "&start=0&limit=10000"
        val resultMap = mutableMapOf<String, String>()
        val request = Request.Builder().url(url).get().build()
        val nodeList = mutableListOf<CmdbNode>()

        OkhttpUtils.doHttp(request).use {
            val responseContent = it.body!!.string()
            val response: Result<List<CmdbNode>> = jacksonObjectMapper()
                .readValue(responseContent, object : TypeReference<Result<List<CmdbNode>>>() {})
            if (response.status == 0) {
                nodeList.addAll(response.data!!)
            }
        }
        nodeList.forEach {
            val ip = it.ip!!
            val cloudId = it.cloudId!!
            resultMap[ip] = cloudId
        }
        return resultMap
    }

    /**
     * Lazy, so the storage type request is made on the first download only; "jfrog" selects the
     * Jfrog client with the gateway, and any other value selects the Bkrepo client.
     */
    private val archiveApiImpl: ArchiveApi by lazy {
        val storageType = storageType()
        println("storageType:$storageType")
        if (storageType == "jfrog") {
            JfrogArchiveApiImpl(gateway)
        } else {
            BkrepoArchiveApiImpl()
        }
    }

    /**
     * Throws AtomException on a non-success HTTP code, a non-zero status or null data; the body is
     * read before the code is checked.
     */
    private fun storageType(): String {
        val request = Request.Builder().url(
            "$gateway/ms/artifactory/api/service/artifact/storage/type"
        ).build()
        return OkhttpUtils.doHttp(request).use {
            val body = it.body!!.string()
            if (!it.isSuccessful) throw AtomException("获取存储制品仓库类型失败")
            val result: Result<String> = jacksonObjectMapper()
                .readValue(body, object : TypeReference<Result<String>>() {})
            if (result.status == 0 && result.data != null) {
                result.data.toString()
            } else {
                throw AtomException("获取存储制品仓库类型失败")
            }
        }
    }

    companion object {
        val logger = LoggerFactory.getLogger(InnerJobAtom::class.java)
        /**
         * Resolved once, on first use, and shared by the storage lookup and the Jfrog client.
         */
        val gateway by lazy { SdkEnv.getGatewayHost() }
    }

    /**
     * timeout is in seconds. Each pass checks the elapsed time, sleeps 5 s, then polls the task.
     * With 600 this is about 120 polls before false is returned, and a finished task returns its
     * success flag.
     */
    private fun waitUntilJobDone(appId: String, taskInstanceId: Long, operator: String, bizId: String, timeout: Int): Boolean {
        logger.info("Waiting for job done, timeout: $timeout")
        val startTime = System.currentTimeMillis()
        while (true) {
            if (System.currentTimeMillis() - startTime > timeout * 1000) {
                logger.error("Run job timeout")
                return false
            }
            Thread.sleep(5000)
            logger.info("Waiting for job done")
            val (isFinish, success, msg) = JobResourceApi().getTaskResult(appId, appSecret, bizId,
                taskInstanceId, operator, esbUrlV3)
            if (isFinish) {
                if (!success) {
                    logger.error("Job execute failed, msg: $msg")
                }
                return success
            }
        }
    }

    /**
     * Gets the workspace's path on the docker host from the service at
     * docker_host_ip:docker_host_port. Each local path then has every occurrence of bkWorkspace
     * replaced by that path plus pipelineId and the tail. With host "/data/ws/", pipeline "p-1",
     * tail "3" and bkWorkspace "/ws", "/ws/tmp_1/a.jar" becomes "/data/ws/p-1/3/tmp_1/a.jar".
     */
    private fun getFilePathList(bkWorkspace: String, pipelineId: String, files: List<File>): List<String>? {
        val dockerHostIp = System.getenv("docker_host_ip")
        val dockerHostPort = System.getenv("docker_host_port")
        val url = StringBuffer()
        url.append("http://").append(dockerHostIp).append(":")
            .append(dockerHostPort).append("/api/service/docker/path/getAbsPath")
        logger.info("absPathUrl:{}", url.toString())

        val absPathResult = OkHttpUtils.doGet(url.toString())
            ?: run {
                logger.error("absPathResult is null")
                return null
            }

        logger.info("absPathResult:$absPathResult")

        val hostPathWorkspace = JSONObject.parseObject(absPathResult).getJSONObject("data")
            .getString("hostPathWorkspace")

        // Avoids a double slash when the host path already ends in "/".
        val finalHostPathWorkspace = if (hostPathWorkspace.endsWith("/")) {
            "$hostPathWorkspace$pipelineId/${this.getTailPath()}"
        } else {
            "$hostPathWorkspace/$pipelineId/${this.getTailPath()}"
        }

        logger.info("finalHostPathWorkspace:$finalHostPathWorkspace")

        return files.map { file ->
            file.path.replace(bkWorkspace, finalHostPathWorkspace.trim())
        }
    }

    /**
     * An unset or empty pool_no counts as 0, and only values above 1 add a suffix: pool_no "2"
     * with VM seq id "5" gives "5_2". A non-numeric value throws NumberFormatException.
     */
    fun getTailPath(): String {
        val poolNo = System.getenv("pool_no")
        logger.info("poolNo:$poolNo")

        val pool = if (StringUtils.isEmpty(poolNo)) {
            0
        } else {
            poolNo.toInt()
        }

        return if (pool > 1) {
            "${SdkEnv.getVmSeqId()}_$pool"
        } else {
            SdkEnv.getVmSeqId()
        }
    }

    /**
     * Always fails the result with the exception message. A message containing "permission"
     * (case-sensitive) also logs a hint about the identity used for Job calls.
     */
    private fun processException(e: Exception, result: AtomResult) {
        logger.error("Job API invoke failed", e)
        result.status = Status.failure
        result.message = e.message
        val message = e.message
        if (message != null) {
            if (message.contains("permission")) {
                logger.info("====================================================")
                logger.info("看这里！(Attention Please!)")
                logger.info("看这里！(Attention Please!)")
                logger.info("看这里！(Attention Please!)")
                logger.info("====================================================")
                logger.info("Job插件使用流水线最后一次保存人的身份调用作业平台接口，请使用有权限的用户身份保存流水线，权限可到蓝鲸权限中心申请(Job plugin invoke Job API with last modifier of this pipeline, please ensure the last modifier has perssion to access the business on Job, user can apply authorization using Blueking Authorization Center, which is on Blueking Desktop)")
            }
        }
    }

    /**
     * Returns null both when the private config map is missing, with a warning, and when the key
     * is absent.
     */
    private fun getConfigValue(key: String, param: InnerJobParam): String? {
        val configMap = param.bkSensitiveConfInfo
        if (configMap == null) {
            logger.warn("插件私有配置为空，请补充配置(Plugin private configuration is null, please config it)")
            return null
        }
        if (configMap.containsKey(key)) {
            return configMap[key]
        }
        return null
    }

    /**
     * Checks run in order, and only the first missing value is logged before returning false.
     */
    private fun checkVariable(appId: String?, appSecret: String?, esbUrlV3: String?): Boolean {
        if (appId.isNullOrBlank()) {
            logger.error("读取环境变量（esb_code）失败")
            return false
        }
        if (appSecret.isNullOrBlank()) {
            logger.error("读取环境变量（esb_secret）失败")
            return false
        }
        if (esbUrlV3.isNullOrBlank()) {
            logger.error("读取私有配置（JOB_HOST_V3）失败")
            return false
        }
        return true
    }

    /**
     * A non-zero status throws AtomException with the node id and the server message.
     */
    private fun listHosts(nodeId: String): List<HostResultData> {
        val url = SdkEnv.genUrl(listHostUrl)
        val urlNew = url.replace("{nodeId}", nodeId)

        val resStr = OkHttpUtils.doGet(urlNew, header)

        val res = JsonUtil.fromJson(resStr, HostResult::class.java)
        if (res.status != 0) {
            throw AtomException("获取节点[$nodeId]下的主机失败:[${res.message}]")
        }

        return res.data
    }

    /**
     * Splits on commas without trimming, with one host request per piece; an empty string still
     * makes one request with an empty node id.
     */
    private fun getFinalHosts(nodeIds: String): List<HostInfo> {
        val hostList = mutableListOf<HostResultData>()

        nodeIds.split(",").forEach {
            val hosts = listHosts(it)
            hostList.addAll(hosts)
        }

        return mergeHosts(hostList)
    }

    private fun mergeHosts(hostList: List<HostResultData>): List<HostInfo> {
        val bizHostMap = mutableMapOf<String, MutableList<IpDTO>>()

        hostList.forEach { host ->
            val bkBizId = host.bkBizId.toString()
            bizHostMap.putIfAbsent(bkBizId, mutableListOf())
            var isExist = false
            bizHostMap[bkBizId]!!.forEach {
                if (it.ip == host.ip && it.cloudId == host.bkCloudId) {
                    isExist = true
                    // This only skips to the next element and does not stop the scan, but isExist
                    // stays true.
                    return@forEach
                }
            }

            if (!isExist) {
                bizHostMap[bkBizId]!!.add(
                    IpDTO(
                        ip = host.ip,
                        cloudId = host.bkCloudId
                    )
                )
            }
        }

        val result = mutableListOf<HostInfo>()
        bizHostMap.forEach { (biz, hosts) ->
            result.add(HostInfo(biz, hosts))
        }
        return result
    }
}
