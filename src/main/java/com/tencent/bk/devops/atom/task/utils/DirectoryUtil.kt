package com.tencent.bk.devops.atom.task.utils

import java.io.File
import java.nio.file.Path

object DirectoryUtil {

    /**
     * Deletes the folder and all below it; a folder that does not exist is left as it is.
     */
    fun deleteRecursively(path: Path): Boolean {
        val folder: File = path.toFile()
        return !folder.exists() || folder.deleteRecursively()
    }
}
