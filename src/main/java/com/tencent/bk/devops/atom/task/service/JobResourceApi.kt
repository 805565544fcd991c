/*
 * Starts, polls and reads the logs of remote job instances through HTTP calls made with
 * OkhttpUtils. The two push methods build a JSON body with the app credentials, one source host
 * and the target hosts, post it, and return the job_instance_id from the response data or -1 when
 * the response code is not 0. The source host is read from the docker_host_ip environment
 * variable, and its cloud id is looked up in the supplied map, defaulting to "0". A caller passes
 * the returned id to getTaskResult until isFinish is true, and to getLogs to save the raw log
 * response under the workspace. Secrets are replaced by "***" in every request body or URL before
 * it is logged.
 */
package com.tencent.bk.devops.atom.task.service

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import com.tencent.bk.devops.atom.exception.AtomException
import com.tencent.bk.devops.atom.task.pojo.Account
import com.tencent.bk.devops.atom.task.pojo.BkEeV3FastPushFileParam
import com.tencent.bk.devops.atom.task.pojo.FileSource
import com.tencent.bk.devops.atom.task.pojo.Ip
import com.tencent.bk.devops.atom.task.pojo.IpDTO
import com.tencent.bk.devops.atom.task.pojo.Server
import com.tencent.bk.devops.atom.task.pojo.TargetServer
import com.tencent.bk.devops.atom.task.utils.OkhttpUtils
import com.tencent.bk.devops.atom.utils.json.JsonUtil
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.slf4j.LoggerFactory
import java.io.File
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.nio.file.Files

/**
 * job资源管理API
 *
 */
class JobResourceApi {
    companion object {
        private val objectMapper = ObjectMapper().registerModule(KotlinModule())
        /**
         * Shared by all instances and named after the class's simple name.
         */
        private val logger = LoggerFactory.getLogger(JobResourceApi::class.simpleName)
    }

    /**
     * Builds the typed V3 fast-transfer parameter, posts it and returns the job instance id, or -1
     * when the service reports a non-zero code. Network or parsing exceptions are not caught here
     * and reach the caller. For example, a response of {"code":0,"data":{"job_instance_id":123}}
     * returns 123.
     */
    fun sendPushFileRequestV3(
        appCode: String,
        appSecret: String,
        sourceBizId: String,
        esbUrl: String,
        operator: String,
        targetAppId: String,
        sourceFilePath: List<String>,
        targetIpList: List<IpDTO>,
        account: String,
        targetPath: String,
        bluekingIpCloudIdMap: Map<String, String>
    ): Long {
        // 分发脚本所在的ip
        val srcIp = System.getenv("docker_host_ip")
        // targetAppId must be numeric, because toLong throws NumberFormatException for anything
        // else; for example "100" becomes 100.
        val appId = targetAppId.toLong()
        // 分发目标账户
        val targetAccount = Account(account)
        // A source host that is missing from the map gets cloud id "0".
        val cloudId = bluekingIpCloudIdMap.get(srcIp)?: "0"
        // There is a single file source: every path in sourceFilePath is read from this one host,
        // using the same account as the target.
        val fileSourceList = listOf(FileSource(targetAccount, sourceFilePath, Server(listOf(Ip(cloudId, srcIp)))))
        // 目标ip
        val targetIps = targetIpList.map { Ip(it.cloudId, it.ip) }
        val targetServer = TargetServer(targetIps)
        // 组装请求参数
        val bkCePushParam = BkEeV3FastPushFileParam(account, appCode, appSecret, appId, operator, fileSourceList,
            targetPath, targetServer, 1L)
        // This serialization holds the real secret and is the body that is sent.
        val json = JsonUtil.toJson(bkCePushParam)
        val request = Request.Builder()
            .post(json.toRequestBody(OkhttpUtils.jsonMediaType))
            .url("$esbUrl/api/c/compapi/v2/jobv3/fast_transfer_file/")
            .build()
        // 日志中隐藏密钥
        val maskedJson = JsonUtil.toJson(BkEeV3FastPushFileParam(account, appCode, "***", appId, operator,
            fileSourceList, targetPath, targetServer, 1L))
        logger.info("the EsbJobApi3.0 request param is: $maskedJson")
        logger.info("the EsbJobApi3.0 request url is: $request")
        // use closes the response, and the block's last expression becomes the method's return
        // value; body!! throws when the response has no body.
        return OkhttpUtils.doLongHttp(request).use { resp ->
            val responseContent = resp.body!!.string()
            logger.info("the EsbJobApi responseContent is: $responseContent")
            val response: Map<String, Any> = jacksonObjectMapper().readValue(responseContent)
            logger.info("the EsbJobApi response is: $response")
            // Jackson reads a small JSON integer as Int, so a numeric 0 matches here, while a
            // string "0" would not.
            if (response["code"] == 0) {
                val responseData = response["data"] as Map<String, Any>
                // Going through toString accepts an id parsed as either Int or Long; a missing key
                // yields "null", and toLong then throws.
                val jobInstanceId = responseData["job_instance_id"].toString().toLong()
                logger.error("request success. job_instance_id: $jobInstanceId")
                jobInstanceId
            } else {
                // If message is absent, the cast throws instead of returning -1.
                val msg = response["message"] as String
                logger.error("request failed, msg: $msg")
                -1
            }
        }
    }

    /**
     * Starts a stored platform job with one file-distribution step, using an untyped nested map as
     * the body. The URL is formed by appending directly to esbUrl, so esbUrl must already end with
     * a path separator. The method returns the job instance id or -1, and any exception is
     * rethrown as a RuntimeException.
     */
    fun sendPushFileRequest(
        appCode: String,
        appSecret: String,
        sourceBizId: String,
        esbUrl: String,
        operator: String,
        targetAppId: String,
        sourceFilePath: List<String>,
        targetIpList: List<IpDTO>,
        account: String,
        targetPath: String,
        bluekingIpCloudIdMap: Map<String, String>
    ): Long {
        // A HashMap, so the order of the top-level keys in the JSON is not fixed.
        val requestData: MutableMap<String, Any> = HashMap()
        requestData["bk_app_code"] = appCode
        requestData["bk_app_secret"] = appSecret
        requestData["bk_username"] = operator
        // 目标业务ID
        requestData["target_bk_biz_id"] = targetAppId
        // 作业模板所在的ID
        requestData["source_bk_biz_id"] = sourceBizId
        // 蓝鲸作业ID
        requestData["bk_job_id"] = "7"

        // The steps list always holds exactly one step.
        val steps = ArrayList<Any>()
        // LinkedHashMap keeps the step's keys in insertion order in the serialized body.
        val stepItem: MutableMap<String, Any> = LinkedHashMap()
        // 步骤1：分发，目标文件路径
        stepItem["file_target_path"] = targetPath
        // Each IpDTO becomes an {ip, bk_cloud_id} map, in input order.
        val targetIps = ArrayList<Any>()
        targetIpList.forEach {
            val srcIpMap: MutableMap<String, Any> = LinkedHashMap()
            srcIpMap["ip"] = it.ip
            srcIpMap["bk_cloud_id"] = it.cloudId
            targetIps.add(srcIpMap)
        }
        // 目标IP，即分发目标
        stepItem["ip_list"] = targetIps
        // 步骤ID
        stepItem["step_id"] = "20"
        // 执行时的target_path文件夹的所有者
        stepItem["account"] = account

        // 源文件配置
        val fileSource = ArrayList<Any>()
        val fileSourceItem: MutableMap<String, Any> = LinkedHashMap()
        // 源文件列表
        fileSourceItem["files"] = sourceFilePath
        // The source files are read as "root", while the account parameter applies only to the
        // target side.
        fileSourceItem["account"] = "root"

        // 源地址，目前只支持分发一个源地址一个服务器
        val srcIpList = ArrayList<Any>()
        val srcIpMap: MutableMap<String, String> = LinkedHashMap()
        // 获取当前IP并传递
        srcIpMap["ip"] = System.getenv("docker_host_ip")
        // The cloud id is looked up by the same environment IP that was just stored, falling back
        // to "0".
        srcIpMap["bk_cloud_id"] = bluekingIpCloudIdMap[srcIpMap["ip"]] ?: "0"
        srcIpList.add(srcIpMap)
        fileSourceItem["ip_list"] = srcIpList

        fileSource.add(fileSourceItem)
        stepItem["file_source"] = fileSource

        steps.add(stepItem)
        requestData["steps"] = steps

        // The real body is built with a fresh ObjectMapper and includes the secret.
        val requestStr = ObjectMapper().writeValueAsString(requestData)
        // 日志中隐藏密钥
        val maskedRequestStr = ObjectMapper().writeValueAsString(requestData + ("bk_app_secret" to "***"))
        logger.info("the EsbJobApi request param is: $maskedRequestStr")
        return try {
            val url = "${esbUrl}execute_platform_job"

            logger.info("the EsbJobApi request url is: $url")
            val mediaType = "application/json".toMediaTypeOrNull()
            val requestBody = requestStr.toRequestBody(mediaType)

            val httpReq = Request.Builder()
                .url(url)
                .post(requestBody)
                .build()
            // HTTPS requests use doLongHttp and plain HTTP requests use doHttp.
            val httpResp = if (httpReq.isHttps) OkhttpUtils.doLongHttp(httpReq)
            else OkhttpUtils.doHttp(httpReq)
            // This return inside the try exits the method directly with the id or -1.
            return httpResp.use { resp ->
                val responseContent = resp.body!!.string()
                logger.info("the EsbJobApi responseContent is: $responseContent")
                val response: Map<String, Any> = jacksonObjectMapper().readValue(responseContent)
                if (response["code"] == 0) {
                    val responseData = response["data"] as Map<String, *>
                    val jobInstanceId = responseData["job_instance_id"].toString().toLong()
                    logger.error("request success. job_instance_id: $jobInstanceId")
                    jobInstanceId
                } else {
                    val msg = response["message"] as String
                    logger.error("request failed, msg: $msg")
                    -1
                }
            }
        } catch (e: Exception) {
            // Every exception is caught here, including parse and cast failures; it is logged and
            // replaced by a RuntimeException that does not carry the cause.
            logger.error("error occur", e)
            throw RuntimeException("error occur while execute job task.")
        }
    }

    /**
     * Posts an already serialized JSON body. It throws AtomException on a non-2xx HTTP status or a
     * non-zero code, and otherwise returns job_instance_id.
     */
    private fun sendTaskRequest(requestBody: String, url: String): Long {
        val httpReq = Request.Builder()
                .url(url)
                .post(requestBody.toRequestBody("application/json".toMediaTypeOrNull()))
                .build()

        OkhttpUtils.doHttp(httpReq).use { resp ->
            val responseStr = resp.body!!.string()
            logger.info("sendTask responseStr:$responseStr")
            if (!resp.isSuccessful) {
                logger.info("Response code error!|{}", resp.code)
                throw AtomException("start job failed, resp code error!")
            }
            val response: Map<String, Any> = jacksonObjectMapper().readValue(responseStr)
            return if (response["code"] == 0) {
                val responseData = response["data"] as Map<String, Any>
                val taskInstanceId = responseData["job_instance_id"].toString().toLong()
                logger.info("start job success, taskInstanceId: $taskInstanceId")
                taskInstanceId
            } else {
                val msg = response["message"] as String
                logger.error("start job failed, msg: $msg")
                throw AtomException("start job failed, msg: $msg")
            }
        }
    }

    /**
     * Makes one status query for a job instance. Status 3 maps to finished and successful, 4 maps
     * to finished and failed, and any other value maps to still running, for example
     * TaskResult(false, false, "Job Running"). A non-zero response code, or any failure, ends in
     * AtomException.
     */
    fun getTaskResult(
            appId: String,
            appSecret: String,
            bizId: String,
            taskInstanceId: Long,
            operator: String,
            esbUrl: String
    ): TaskResult {
        try {
            // The credentials travel in the query string, so a twin URL with the secret masked is
            // built for logging.
            val url = "$esbUrl/api/c/compapi/v2/jobv3/get_job_instance_status/?bk_app_code=$appId&bk_app_secret=" +
                    "$appSecret&bk_username=$operator&bk_biz_id=$bizId&job_instance_id=$taskInstanceId"
            val urlWithoutSecret = "$esbUrl/api/c/compapi/v2/jobv3/get_job_instance_status/?bk_app_code=$appId&" +
                    "bk_app_secret=***&bk_username=$operator&bk_biz_id=$bizId&job_instance_id=$taskInstanceId"
            logger.info("Get request url: $urlWithoutSecret")
            OkhttpUtils.doGet(url).use { resp ->
                val responseStr = resp.body!!.string()
                logger.info("responseStr:$responseStr")
                val response: Map<String, Any> = jacksonObjectMapper().readValue(responseStr)
                return if (response["code"] == 0) {
                    val responseData = response["data"] as Map<String, Any>
                    val instanceData = responseData["job_instance"] as Map<String, Any>
                    // A status that is not an integer makes this cast throw, which is handled by
                    // the catch below.
                    when (instanceData["status"] as Int) {
                        // 执行成功
                        3 -> {
                            logger.info("Job execute task finished and success")
                            TaskResult(true, true, "Success")
                        }

                        // 执行失败
                        4 -> {
                            logger.error("Job execute task failed")
                            TaskResult(true, false, "Job failed")
                        }

                        // 其他状态视为执行中
                        else -> {
                            logger.info("Job execute task running")
                            TaskResult(false, false, "Job Running")
                        }
                    }
                } else {
                    val msg = response["message"] as String
                    logger.error("job execute failed, msg: $msg")
                    throw AtomException("job execute failed, msg: $msg")
                }
            }
        } catch (e: Exception) {
            // The AtomException thrown for a non-zero code is also caught here and wrapped again,
            // so its message ends up nested inside "execute job error: ...".
            logger.error("execute job error", e)
            throw AtomException("execute job error: ${e.message}")
        }
    }

    /**
     * Fetches the log of a job instance and writes the raw response body to a new temporary file
     * inside workspace, then returns that file's path. The response code is not checked, and a
     * missing body produces an empty file. The workspace directory must exist, or createTempFile
     * throws.
     */
    fun getLogs(
            appId: String,
            appSecret: String,
            bizId: String,
            taskInstanceId: Long,
            operator: String,
            esbUrl: String,
            workspace: String
    ): String {
        val charset = StandardCharsets.UTF_8.name()
        // Each query value is percent-encoded, so characters such as & or spaces cannot split the
        // query string; for example "a b&c" becomes "a+b%26c".
        val encodedAppId = URLEncoder.encode(appId, charset)
        val encodedAppSecret = URLEncoder.encode(appSecret, charset)
        val encodedBizId = URLEncoder.encode(bizId, charset)
        val encodedTaskInstanceId = URLEncoder.encode(taskInstanceId.toString(), charset)
        val encodedOperator = URLEncoder.encode(operator, charset)
        // As in sendPushFileRequest, the path is appended directly, so esbUrl must end with a
        // separator.
        val url = "${esbUrl}get_job_instance_log/?bk_app_code=$encodedAppId&bk_app_secret=" +
                "$encodedAppSecret&bk_username=$encodedOperator&bk_biz_id=$encodedBizId" +
                "&job_instance_id=$encodedTaskInstanceId"
        val urlWithoutSecret = "${esbUrl}get_job_instance_log/?bk_app_code=$encodedAppId&" +
                "bk_app_secret=***&bk_username=$encodedOperator&bk_biz_id=$encodedBizId" +
                "&job_instance_id=$encodedTaskInstanceId"
        logger.info("Get request url: $urlWithoutSecret")
        OkhttpUtils.doHttp(Request.Builder().url(url).get().build())
                .use {
                    val responseBody = it.body?.string() ?: ""
                    // Each call creates a new uniquely named file with the prefix job-logs and the
                    // suffix .json.
                    val logFile = Files.createTempFile(File(workspace).toPath(), "job-logs", ".json")
                    // Kotlin's toByteArray encodes the text as UTF-8.
                    Files.write(logFile, responseBody.toByteArray())
                    return logFile.toString()
                }
    }

    /**
     * Result of one status poll: while isFinish is false the caller should poll again, and success
     * is meaningful only once isFinish is true.
     */
    data class TaskResult(
            val isFinish: Boolean,
            val success: Boolean,
            val msg: String
    )
}
