/*
 * Lists artifact storage kinds, each with its string identifier.
 */
package com.tencent.bk.devops.atom.task.pojo

enum class FileTypeEnum(val fileType: String) {
    BK_ARCHIVE("bk-archive"),
    BK_CUSTOM("bk-custom"),
    BK_REPORT("bk-report"),
    BK_PLUGIN_FE("bk-plugin-fe");
}
