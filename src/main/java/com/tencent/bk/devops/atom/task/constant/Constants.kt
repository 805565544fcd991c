/*
 * Shared string constants: artifact repository type names, plus snake_case keys for ESB job,
 * DevOps host, Docker host and pool parameters.
 */
package com.tencent.bk.devops.atom.task.constant

// Artifactory Type
const val JFROG = "jfrog"
const val CUSTOM = "custom"
const val REPORT = "report"
const val PIPELINE = "pipeline"
const val REPOSITORY = "repository"
const val GENERIC = "generic"

// esb param
const val esbJobUrl = "esb_job_url"
const val esbCode = "esb_code"
const val esbSecret = "esb_secret"
const val sourceBizId = "2"
const val bkDevopsHost = "bk_devops_host"
const val dockerHostIp = "docker_host_ip"
const val dockerHostPort = "docker_host_port"
const val poolNo = "pool_no"
