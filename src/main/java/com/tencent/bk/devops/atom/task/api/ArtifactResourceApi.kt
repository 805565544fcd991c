/*
 * Fetches the artifact storage connection info from the gateway's artifactory service and parses
 * it from a JSON envelope. It throws AtomException on an HTTP error status, a nonzero status field
 * or missing data.
 */
package com.tencent.bk.devops.atom.task.api

import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.tencent.bk.devops.atom.api.BaseApi
import com.tencent.bk.devops.atom.api.SdkEnv
import com.tencent.bk.devops.atom.exception.AtomException
import com.tencent.bk.devops.atom.pojo.Result
import com.tencent.bk.devops.atom.pojo.BkrepoInfo
import com.tencent.bk.devops.atom.task.utils.OkhttpUtils
import okhttp3.Request
import org.slf4j.LoggerFactory

class ArtifactResourceApi : BaseApi() {

    private val logger = LoggerFactory.getLogger(ArtifactResourceApi::class.java)

    fun bkrepoInfo(): BkrepoInfo {
        val url = "${SdkEnv.getGatewayHost()}/ms/artifactory/api/service/artifact/storage"

        val request = Request.Builder().url(url).build()
        OkhttpUtils.doHttp(request).use { call ->
            val responseContent = call.body?.string()
            if (!call.isSuccessful) {
                throw AtomException("获取自研制品仓库信息失败")
            }

            val result: Result<BkrepoInfo> =
                jacksonObjectMapper().readValue(responseContent, object : TypeReference<Result<BkrepoInfo>>() {})
            // Only status 0 with non-null data is accepted, so callers always get a populated
            // BkrepoInfo or an exception.
            if (result.status != 0 || result.data == null) {
                throw AtomException("获取自研制品仓库信息失败")
            }
            return result.data
        }
    }
}
