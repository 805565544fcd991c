// Stand-in for the plugin SDK (not the real SDK): the step's result and its output variables.
package com.tencent.bk.devops.atom.pojo;

import com.tencent.bk.devops.atom.common.Status;

import java.util.LinkedHashMap;
import java.util.Map;

public class AtomResult {

    private Status status = Status.success;
    private String message;
    private final Map<String, Object> data = new LinkedHashMap<>();

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Map<String, Object> getData() {
        return data;
    }
}
