// Stand-in for the plugin SDK (not the real SDK): the end state of a step.
package com.tencent.bk.devops.atom.common;

public enum Status {
    success,
    failure,
    error
}
