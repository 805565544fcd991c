// Stand-in for the plugin SDK (not the real SDK): a text output variable.
package com.tencent.bk.devops.atom.pojo;

public class StringData {

    private final String type = "string";
    private final String value;

    public StringData(String value) {
        this.value = value;
    }

    public String getType() {
        return type;
    }

    public String getValue() {
        return value;
    }
}
