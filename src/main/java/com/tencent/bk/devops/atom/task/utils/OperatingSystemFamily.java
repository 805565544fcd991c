package com.tencent.bk.devops.atom.task.utils;

/**
 * 操作系统
 */
public enum OperatingSystemFamily {
    /** Linux */
    LINUX,

    /** Windows */
    WINDOWS,

    /** Unix */
    UNIX,

    /** DECOS */
    DEC_OS,

    /** Macintosh */
    MAC;

}
