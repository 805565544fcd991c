// Stand-in for the plugin SDK (not the real SDK): what the pipeline agent hands an atom.
package com.tencent.bk.devops.atom;

import com.tencent.bk.devops.atom.pojo.AtomBaseParam;
import com.tencent.bk.devops.atom.pojo.AtomResult;

public class AtomContext<T extends AtomBaseParam> {

    private final T param;
    private final AtomResult result = new AtomResult();

    public AtomContext(T param) {
        this.param = param;
    }

    public T getParam() {
        return param;
    }

    public AtomResult getResult() {
        return result;
    }
}
