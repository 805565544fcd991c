/*
 * Holds repository hosts plus credentials; only username and password are reassignable.
 */
package com.tencent.bk.devops.atom.pojo

data class BkrepoInfo(
        val libraryHost: String,
        val dockerHost: String,
        var username: String,
        var password: String
) {
}
