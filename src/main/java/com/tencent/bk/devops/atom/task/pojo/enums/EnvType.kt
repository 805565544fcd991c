/*
 * Two kinds of target, NODE and ENV, with no further data.
 */
package com.tencent.bk.devops.atom.task.pojo.enums

enum class EnvType {
    NODE,
    ENV
}
