/*
 * Binds one JSON record with capitalised keys to constructor parameters through
 * @param:JsonProperty; the Package key goes to withPackage because package is a Kotlin keyword.
 */
package com.tencent.bk.devops.atom.task.pojo

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Unknown JSON keys are skipped rather than failing deserialization; Size is read as a Double,
 * while every other numeric field, CreatedAt included, is an Int.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class InstanceSet(
        @param:JsonProperty("ArtifactType") val artifactType: Int,
        @param:JsonProperty("CreatedAt") val createdAt: Int,
        @param:JsonProperty("Description") val description: String,
        @param:JsonProperty("DownloadCount") val downloadCount: Int,
        @param:JsonProperty("Hash") val hash: String,
        @param:JsonProperty("Package") val withPackage: String,
        @param:JsonProperty("PackageVersion") val packageVersion: String,
        @param:JsonProperty("PkgId") val pkgId: Int,
        @param:JsonProperty("ProjectId") val projectId: Int,
        @param:JsonProperty("ProjectName") val projectName: String,
        @param:JsonProperty("ReleaseStatus") val releaseStatus: Int,
        @param:JsonProperty("RepoId") val repoId: Int,
        @param:JsonProperty("Repository") val repository: String,
        @param:JsonProperty("Size") val size: Double,
        @param:JsonProperty("VersionId") val versionId: Int
)
