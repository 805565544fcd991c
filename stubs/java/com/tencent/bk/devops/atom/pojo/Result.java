// Stand-in for the plugin SDK (not the real SDK): the platform's answer envelope.
package com.tencent.bk.devops.atom.pojo;

public class Result<T> {

    private int status;
    private String message;
    private T data;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    public boolean isNotOk() {
        return status != 0;
    }

    @Override
    public String toString() {
        return "Result(status=" + status + ", message=" + message + ", data=" + data + ")";
    }
}
