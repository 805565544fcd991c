/*
 * Fetches artifact storage details from a fixed build API path and parses the JSON reply into a
 * Result wrapping BkrepoInfo.
 */
package com.tencent.bk.devops.atom.api

import com.fasterxml.jackson.core.type.TypeReference
import com.tencent.bk.devops.atom.pojo.BkrepoInfo
import com.tencent.bk.devops.atom.pojo.Result
import com.tencent.bk.devops.atom.utils.json.JsonUtil
import org.slf4j.LoggerFactory

class BkrepoResourceApi : BaseApi() {

    fun bkrepoInfo() : Result<BkrepoInfo> {
        val url = "/ms/artifactory/api/build/artifact/storage"
        val request = buildGet(url)
        val responseContent = request(request, "获取自研制品库信息失败")
        // The anonymous TypeReference keeps the generic type at runtime, so Jackson reads the
        // nested data field as BkrepoInfo rather than a map.
        return JsonUtil.fromJson(responseContent, object : TypeReference<Result<BkrepoInfo>>() {})
    }


    companion object {
        private val logger = LoggerFactory.getLogger(BkrepoResourceApi::class.java)
    }
}
