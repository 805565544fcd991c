// Stand-in for the plugin SDK (not the real SDK): an error that fails the step with its message.
package com.tencent.bk.devops.atom.exception;

public class AtomException extends RuntimeException {
    public AtomException(String message) {
        super(message);
    }
}
