/*
 * Groups a file count with lists of paths and File objects.
 */
package com.tencent.bk.devops.atom.task.pojo

import java.io.File
import java.nio.file.Path

data class FileData(
    val fileCount: Int,
    val pathList: List<Path>,
    val fileList: List<File>
)
