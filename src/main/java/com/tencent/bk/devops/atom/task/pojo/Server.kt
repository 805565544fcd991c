/*
 * Wraps a list of Ip entries under the field name ip_list.
 */
package com.tencent.bk.devops.atom.task.pojo

data class Server(val ip_list: List<Ip>)
