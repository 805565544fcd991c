/*
 * Has the same shape as Server, one ip_list of Ip entries, as a separate type.
 */
package com.tencent.bk.devops.atom.task.pojo

data class TargetServer(val ip_list: List<Ip>)
