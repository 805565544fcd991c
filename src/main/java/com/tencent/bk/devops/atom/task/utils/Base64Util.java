/*
 * Static helper only; the private constructor keeps it from being instantiated.
 */
package com.tencent.bk.devops.atom.task.utils;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class Base64Util {

    private Base64Util() {
    }

    /**
     * UTF-8 text to its base64 form.
     */
    public static String strToBase64String(String str) {
        // Standard alphabet, not URL-safe, with padding.
        return Base64.getEncoder().encodeToString(str.getBytes(StandardCharsets.UTF_8));
    }
}
