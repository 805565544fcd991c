/*
 * Binds one JSON record with capitalised keys to an immutable data class, key by key, through
 * @param:JsonProperty on each parameter.
 */
package com.tencent.bk.devops.atom.task.pojo

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Unknown keys are ignored; CreatedAt is a Long here, unlike the Int in InstanceSet.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class PackageInstance(
    @param:JsonProperty("Id") val id: Int,
    @param:JsonProperty("Name") val name: String,
    @param:JsonProperty("RepoId") val repoId: Int,
    @param:JsonProperty("Description") val description: String,
    @param:JsonProperty("CreatedAt") val createdAt: Long,
    @param:JsonProperty("VersionCount") val versionCount: Int,
    @param:JsonProperty("LatestVersionName") val latestVersionName: String
)
