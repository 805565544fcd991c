// Stand-in for the plugin SDK (not the real SDK): the entry every atom implements.
package com.tencent.bk.devops.atom.spi;

import com.tencent.bk.devops.atom.AtomContext;
import com.tencent.bk.devops.atom.pojo.AtomBaseParam;

public interface TaskAtom<T extends AtomBaseParam> {
    void execute(AtomContext<T> atomContext);
}
