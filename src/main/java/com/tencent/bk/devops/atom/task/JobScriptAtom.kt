/*
 * Copies pipeline files to target hosts through a job platform's push-file API and waits for each
 * push to finish. execute first loads hosts and credentials from the plugin's private
 * configuration into instance fields, then calls distributeTaskAtom, which reads them.
 * distributeTaskAtom builds one target IP list, either from a comma list of IPs or by expanding
 * environment ids through the gateway, and tags each IP with a cloud id from the CMDB node list,
 * or "0" if none is found. For each comma-separated path pattern it downloads the matching files
 * into a temporary directory, logs their MD5s and sets their permissions. It then rewrites
 * container paths to host paths, submits a push and polls until the job ends or times out. Errors
 * inside the distribution loop mark the result as failed, and the temporary directory is deleted
 * in every case.
 */
package com.tencent.bk.devops.atom.task

import com.alibaba.fastjson.JSONObject
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import com.tencent.bk.devops.atom.AtomContext
import com.tencent.bk.devops.atom.api.SdkEnv
import com.tencent.bk.devops.atom.common.Status
import com.tencent.bk.devops.atom.exception.AtomException
import com.tencent.bk.devops.atom.pojo.AtomResult
import com.tencent.bk.devops.atom.pojo.Result
import com.tencent.bk.devops.atom.pojo.StringData
import com.tencent.bk.devops.atom.spi.AtomService
import com.tencent.bk.devops.atom.spi.TaskAtom
import com.tencent.bk.devops.atom.task.api.ArchiveGetCodingApi
import com.tencent.bk.devops.atom.task.exception.OperationException
import com.tencent.bk.devops.atom.task.pojo.InnerJobParam
import com.tencent.bk.devops.atom.task.pojo.IpDTO
import com.tencent.bk.devops.atom.task.pojo.enums.EnvType
import com.tencent.bk.devops.atom.task.service.JobResourceApi
import com.tencent.bk.devops.atom.task.utils.DirectoryUtil
import com.tencent.bk.devops.atom.task.utils.JobUtil
import com.tencent.bk.devops.atom.task.utils.OkhttpUtils
import com.tencent.bk.devops.atom.utils.http.OkHttpUtils
import com.tencent.bk.devops.atom.utils.json.JsonUtil
import java.io.File
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermission
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.apache.commons.codec.digest.DigestUtils
import org.apache.commons.lang3.StringUtils
import org.slf4j.LoggerFactory

/**
 * The annotation tells the SDK to deserialize task input into InnerJobParam before calling
 * execute.
 */
@AtomService(paramClass = InnerJobParam::class)
class JobScriptAtom : TaskAtom<InnerJobParam> {
    /**
     * Filled by setSensitiveConfInfo before distributeTaskAtom reads them, so execute must keep
     * that order.
     */
    private var jobHost = ""
    /**
     * Holds the PAAS_HOST value, which is passed as the base URL to both the push request and the
     * status polling calls.
     */
    private var esbUrlV3 = ""
    private var appId = ""
    private var appSecret = ""

    override fun execute(atomContext: AtomContext<InnerJobParam>) {
        val param = atomContext.param
        val result = atomContext.result

        logger.info("gateway:$gateway, param: ${JsonUtil.toJson(param)}")

        // A missing setting throws AtomException here, before any file is downloaded or any host
        // is contacted.
        setSensitiveConfInfo(param)
        distributeTaskAtom(param, result)

        logger.info("atom run end")
    }

    private fun setSensitiveConfInfo(param: InnerJobParam) {
        val appId = getConfigValue("BK_APP_ID", param)
        val appSecret = getConfigValue("BK_APP_SECRET", param)
        val paasHost = getConfigValue("PAAS_HOST", param)
        val jobHost = getConfigValue("JOB_HOST", param)
        val configHost = getConfigValue("CONFIG_HOST", param)
        val legalConf = checkVariable(paasHost, jobHost, appId, appSecret, configHost)
        if (!legalConf) {
            throw AtomException("请联系管理员，配置插件私有配置(Please contact administrator to init plugin private configuration)")
        }
        // These non-null assertions cannot fail, because checkVariable returns true only after all
        // four values are non-blank.
        this.jobHost = jobHost!!
        esbUrlV3 = paasHost!!
        this.appId = appId!!
        this.appSecret = appSecret!!
    }

    /**
     * Returns null when the whole map is absent, when the key is absent, or when the key maps to
     * null. With no map, each of the caller's five lookups logs its own warning.
     */
    private fun getConfigValue(key: String, param: InnerJobParam): String? {
        val configMap = param.bkSensitiveConfInfo
        if (configMap == null) {
            logger.warn("插件私有配置为空，请补充配置(Plugin private configuration is null, please config it)")
            return null
        }
        return if (configMap.containsKey(key)) {
            configMap[key]
        } else null
    }

    /**
     * 验证插件配置接口是否正常获取
     */
    private fun checkVariable(
        paasHost: String?,
        jobHost: String?,
        appId: String?,
        appSecret: String?,
        configHost: String?
    ): Boolean {
        // Checks run in a fixed order and stop at the first blank value, so a run missing several
        // settings reports only the first one.
        if (paasHost.isNullOrBlank()) {
            logger.error("请补充插件 Paas Host 配置(Please config plugin private configuration:PAAS_HOST)")
            return false
        }

        if (jobHost.isNullOrBlank()) {
            logger.error("请补充插件 Job Host 配置(Please config plugin private configuration:JOB_HOST)")
            return false
        }
        if (appId.isNullOrBlank()) {
            logger.error("请补充插件 Bk App Id 配置(Please config plugin private configuration:BK_APP_ID)")
            return false
        }
        if (appSecret.isNullOrBlank()) {
            logger.error("请补充插件 Bk App Secret 配置(Please config plugin private configuration:BK_APP_SECRET)")
            return false
        }
        return true
    }

    /**
     * Mirrors the node JSON returned by the environment service; distributeTaskAtom reads only ip
     * from it.
     */
    data class NodeBaseInfo(
        val nodeHashId: String,
        val nodeId: String,
        val name: String,
        val ip: String, // IP地址
        val nodeStatus: String, // 节点状态
        val agentStatus: Boolean?, // 节点安装状态
        val nodeType: String, // 节点类型
        val osName: String?, // 操作系统类型
        val createdUser: String, // 导入这个CMDB节点的用户
        val operator: String?,
        val bakOperator: String?,
        val gateway: String?,
        val displayName: String?,
        val bizId: Long? = -1L
    )

    /**
     * 通过节点环境ID列表获取节点列表
     */
    private fun listNodesByEnvIds(userId: String, projectId: String, envId: String): List<NodeBaseInfo> {
        /**
         * The envId string is sent as the raw JSON request body, so each call resolves the single
         * id it is given.
         */
        val request = Request.Builder()
            .url(gateway + "/ms/environment/api/service/environment/projects/$projectId/listNodesByEnvIds")
            .addHeader("X-DEVOPS-UID", userId)
            .post(envId.toRequestBody(OkhttpUtils.jsonMediaType))
            .build()

        logger.info("listNodesByEnvIds: $request")

        /**
         * use closes the response. A non-2xx reply, a non-zero status or null data all raise
         * AtomException, and the body is logged before these checks.
         */
        OkhttpUtils.doHttp(request).use {
            val body = it.body?.string()
            logger.info("listNodesByEnvIds response body: $body")
            if (!it.isSuccessful) throw AtomException("请求节点失败")
            val result = mapper.readValue<Result<List<NodeBaseInfo>>>(body!!)
            return if (result.status != 0 || result.data == null) {
                throw AtomException("请求节点失败")
            } else {
                result.data
            }
        }
    }

    /**
     * Mirrors the CMDB node JSON; only ip and cloudId are read, to build the IP-to-cloud-id map.
     */
    data class CmdbNode(
        val name: String?,
        val operator: String?,
        val bakOperator: String?,
        val ip: String?,
        val displayIp: String?,
        val agentStatus: Boolean,
        val osName: String?,
        val nodeStatus: String?,
        val gateway: String?,
        val createdUser: String?,
        val bizId: Long?,
        val cloudId: String? = ""
    )

    /**
     * Fetches one page of at most 10000 nodes. A non-zero status leaves the map empty, so every
     * target then falls back to cloud id "0". distributeTaskAtom passes bizId as appId and "admin"
     * as userId.
     */
    private fun getCmdbNodeIpCloudId(userId: String, appId: String): Map<String, String> {
        // 获取用户所有 Cmdb 节点环境的可用节点信息
        val url = SdkEnv.getGatewayHost() + "/ms/plugin/api/service/blueking/$appId/" +
            "listUserEeCmdbNodes?userId=$userId&start=0&limit=10000"

        val resultMap: MutableMap<String, String> = mutableMapOf()
        val request = Request.Builder().url(url).get().build()
        val nodeList: MutableList<CmdbNode> = mutableListOf()
        OkhttpUtils.doHttp(request).use { resp ->
            val responseContent = resp.body!!.string()
            val response: Result<MutableList<CmdbNode>> = jacksonObjectMapper().readValue(responseContent)
            if (response.status == 0) {
                nodeList.addAll(response.data)
            }
        }
        nodeList.forEach {
            // If two nodes share an IP, the one later in the response overwrites the earlier cloud
            // id.
            resultMap[it.ip!!] = it.cloudId!!
        }
        return resultMap
    }

    companion object {
        private val logger = LoggerFactory.getLogger(JobScriptAtom::class.simpleName)
        /**
         * The gateway host is looked up once, on first use, and then shared by every instance.
         */
        private val gateway by lazy {
            SdkEnv.getGatewayHost()
        }
        private val mapper = jacksonObjectMapper()
    }

    /**
     * Marks the atom as failed with the exception message. The authorization hint is printed only
     * when that message contains the lowercase word "permission".
     */
    private fun processException(e: Exception, result: AtomResult) {
        logger.error("Job API invoke failed", e)
        result.status = Status.failure
        result.message = e.message

        if (e.message?.contains("permission") == true) {
            logger.info("====================================================")
            logger.info("看这里！(Attention Please!)")
            logger.info("看这里！(Attention Please!)")
            logger.info("看这里！(Attention Please!)")
            logger.info("====================================================")
            logger.info(
                "Job插件使用流水线最后一次保存人的身份调用作业平台接口，" +
                    "请使用有权限的用户身份保存流水线，权限可到蓝鲸权限中心申请(Job plugin invoke Job API with last modifier of this pipeline" +
                    ", please ensure the last modifier has perssion to access the business on Job" +
                    ", user can apply authorization using Blueking Authorization Center" +
                    ", which is on Blueking Desktop)"
            )
        }
    }


    /**
     * lazy creates the archive client only when the first pattern is downloaded.
     */
    private val archiveApiImpl by lazy { ArchiveGetCodingApi() }

    private fun distributeTaskAtom(param: InnerJobParam, result: AtomResult) {
        logger.info("distribute file...................")
        val bizId = param.bizId
        val operator = param.pipelineStartUserId
        val targetPathStr = param.targetPath
        val bkWorkspace = param.bkWorkspace
        // Each run gets its own directory, named like "<bkWorkspace>/tmp_<millis>", which the
        // finally block removes.
        val workspace = File("$bkWorkspace${File.separatorChar}tmp_${System.currentTimeMillis()}")
        // A value of "a,b" yields two patterns. An empty string still yields one empty pattern.
        val regexPathsList = param.regexPaths.split(",")
        val ipMap = mutableMapOf<String, List<IpDTO>>()
        val cmdbNodeIpCloudId = getCmdbNodeIpCloudId("admin", bizId)
        // Both branches produce a list of IP lists, which is flattened below. Any other envType
        // gives no targets. This resolution runs before the try block, so failures here propagate
        // out of execute instead of reaching processException.
        val ipList = if (param.envType == EnvType.NODE.name) {
            param.targetIps.split(",").map {
                // For example, with targetIps "A,B" where only A is in the CMDB map, B is sent
                // with cloud id "0".
                val cloudId = cmdbNodeIpCloudId[it] ?: "0"
                return@map listOf(IpDTO(ip = it, cloudId = cloudId))
            }
        } else if (param.envType == EnvType.ENV.name) {
            param.envId.split(",").map { envId ->
                listNodesByEnvIds(operator, param.projectName, envId).map {
                    val cloudId = cmdbNodeIpCloudId[it.ip] ?: "0"
                    return@map IpDTO(ip = it.ip, cloudId = cloudId)
                }
            }
        } else emptyList()
        // Every pattern is mapped to the same flattened target list.
        regexPathsList.forEach { ipMap[it] = ipList.flatten() }

        // fileNum is passed into downloadFiles as the starting count and replaced by the count it
        // returns.
        var fileNum = 0
        try {
            val outputFileNames = mutableListOf<String>()
            regexPathsList.forEach { regexPath ->
                val (count, pathList, fileList) = archiveApiImpl.downloadFiles(
                    regexPathsStr = regexPath,
                    isCustom = true,
                    count = fileNum,
                    workspace = workspace,
                    param = param
                )
                fileNum = count
                logger.info("$fileNum file(s) will be distribute($fileList)...")
                // This return leaves distributeTaskAtom entirely, not just this lambda, so later
                // patterns are skipped. Pushes already made for earlier patterns are not undone,
                // and the finally block still deletes the workspace.
                if (fileNum == 0) {
                    logger.info("匹配不到待分发的文件: $regexPath")
                    result.status = Status.failure
                    return
                }
                outputFileNames.addAll(fileList.map { it.name })
                // 计算 MD5 并打印
                val md5 = pathList.joinToString("\n") { "$it ${Files.newInputStream(it).use { input -> DigestUtils.md5Hex(input) }}" }
                //修改文件权限
                logger.info("start to Modify files permissions")
                //修改工作空间权限
                val perms = mutableSetOf<PosixFilePermission>()
                // Together these flags give rwxr-xr-x (755): group and others get read and execute
                // but not write.
                perms.add(PosixFilePermission.OWNER_READ)
                perms.add(PosixFilePermission.OWNER_WRITE)
                perms.add(PosixFilePermission.OWNER_EXECUTE)
                perms.add(PosixFilePermission.GROUP_READ)
                perms.add(PosixFilePermission.GROUP_EXECUTE)
                perms.add(PosixFilePermission.OTHERS_READ)
                perms.add(PosixFilePermission.OTHERS_EXECUTE)

                for (path in pathList) {
                    val workspacePath = path.parent
                    // On a file system without POSIX attributes this throws
                    // UnsupportedOperationException, which the catch turns into a failure.
                    Files.setPosixFilePermissions(workspacePath, perms) // workspace
                    Files.setPosixFilePermissions(path, perms) // file
                }
                logger.info("file md5: \n$md5")
                //按照job的输入参数的格式修改路径
                //  所有的work空间下的路径根据pipelineId来设置路径
                val filePathList =
                    getFilePathList(
                        bkWorkspace = bkWorkspace,
                        pipelineId = param.pipelineId,
                        files = fileList
                    )
                logger.info("filePathList:" + filePathList.toString())
                // getFilePathList returns null when the docker host lookup gives no response.
                if (filePathList == null || filePathList.isEmpty()) {
                    result.status = Status.failure
                    result.message = "获取文件路径错误！"
                    return
                }
                logger.info("start distribute file")
                val jobResourceApi = JobResourceApi()
                val targetIpList = mutableListOf<IpDTO>()
                ipMap[regexPath]?.let { targetIpList.addAll(it) }
                // A task instance id of zero or less is treated as a failed submission.
                val taskInstanceId = jobResourceApi.sendPushFileRequestV3(
                    appId,
                    appSecret,
                    bizId,
                    esbUrlV3,
                    "admin",
                    bizId,
                    filePathList,
                    targetIpList,
                    param.distributeAccount,
                    targetPathStr,
                    emptyMap()
                )
                logger.info("taskInstanceId:$taskInstanceId")
                if (taskInstanceId <= 0) {
                    logger.error("Job start push file failed.")
                    throw OperationException("Job推文件失败")
                } else {
                    // maxRunningMins is converted to seconds, for example "30" becomes 1800. A
                    // non-numeric value throws NumberFormatException, which is caught below.
                    val jobResult = waitUntilJobDone(appId, taskInstanceId, "admin", bizId, param.maxRunningMins.toInt() * 60)
                    if (jobResult) {
                        logger.info("Job execute push file success.")
                        logger.info(JobUtil.getDetailUrl(bizId, taskInstanceId.toString(), jobHost))
                    } else {
                        logger.error("Job execute push file failed.")
                        throw OperationException("Job推文件失败")
                    }
                }
            }
            // This is set only after every pattern has pushed successfully. Names are joined with
            // spaces, for example "a.jar b.txt".
            result.data["outputFilePath"] = StringData(outputFileNames.joinToString(separator = " "))
        } catch (e: Exception) {
            processException(e, result)
        } finally {
            // This runs after normal completion, after an early return and after a caught
            // exception.
            logger.info("delete file ${workspace.toPath()}")
            val path = workspace.toPath()
            DirectoryUtil.deleteRecursively(path)
        }
    }

    /**
     * The deadline is checked before each 5-second sleep, so the wait can run up to about five
     * seconds, plus one call, past the timeout. With a timeout of 60 there are about 12 polls. An
     * unfinished job keeps the loop going, and an exception from getTaskResult propagates to
     * distributeTaskAtom's catch.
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

            val (isFinish, success, msg) = JobResourceApi().getTaskResult(
                appId,
                appSecret,
                bizId,
                taskInstanceId,
                operator,
                esbUrlV3)
            if (isFinish) {
                if (success) {
                    return true
                } else {
                    logger.error("Job execute failed, msg: $msg")
                    return false
                }
            }
        }
    }

    /**
     * Asks the docker host service, at an address taken from environment variables, for the host
     * workspace. It then builds "<hostPathWorkspace>/<pipelineId>/<tail>" and substitutes that for
     * bkWorkspace in each file path. For example, "/host/ws" with pipeline "p-1" and tail "3_2"
     * maps "/ws/tmp_x/a.jar" under bkWorkspace "/ws" to "/host/ws/p-1/3_2/tmp_x/a.jar".
     */
    private fun getFilePathList(bkWorkspace: String, pipelineId: String, files: List<File>): List<String>? {
        //获取dockerhost映射的机器（jobWorkSpace）的路径
        val dockerHostIp = System.getenv("docker_host_ip")
        val dockerHostPort = System.getenv("docker_host_port")
        val url = StringBuffer()
        url.append("http://").append(dockerHostIp).append(":").append(dockerHostPort).append("/api/service/docker/path/getAbsPath")
        logger.info("absPathUrl:{}", url.toString())
        var absPathResult = OkHttpUtils.doGet(url.toString())
        if (absPathResult == null) {
            logger.error("absPathResult is null")
            return null
        } else {
            logger.info("absPathResult:" + absPathResult)
            // A reply without data.hostPathWorkspace raises an exception here, which
            // processException reports as a failure.
            val hostPathWorkspace = JSONObject.parseObject(absPathResult).getJSONObject("data").getString("hostPathWorkspace")
            // 在 hostPathWorkspace 后拼接 pipelineId 和尾部路径
            val finalHostPathWorkspace: String
            // Checking for a trailing slash keeps the joined path free of a double slash.
            if (hostPathWorkspace.endsWith("/")) {
                finalHostPathWorkspace = hostPathWorkspace + pipelineId + "/" + getTailPath()
            } else {
                finalHostPathWorkspace = hostPathWorkspace + "/" + pipelineId + "/" + getTailPath()
            }
            logger.info("finalHostPathWorkspace:" + finalHostPathWorkspace)
            //文件的路径是docker中的路径，需要修改成job执行时使用的机器bkWorkspace中的真实路径
            return files.map { file ->
                file.path.replace(bkWorkspace, finalHostPathWorkspace.trim())
            }
        }
    }


    /**
     * An unset or empty pool_no counts as 0. Only pools above 1 add a suffix, so pool_no "2" with
     * VM sequence "3" gives "3_2", while "1" gives just "3". A non-numeric pool_no throws
     * NumberFormatException.
     */
    fun getTailPath(): String {
        val poolNo = System.getenv("pool_no")
        logger.info("poolNo:" + poolNo)
        var pool = 0
        if (StringUtils.isEmpty(poolNo)) {
            pool = 0
        } else {
            pool = poolNo.toInt()
        }
        return if (pool > 1) {
            SdkEnv.getVmSeqId() + '_' + pool
        } else {
            SdkEnv.getVmSeqId()
        }
    }



}
