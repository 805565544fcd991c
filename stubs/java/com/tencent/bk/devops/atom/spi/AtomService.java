// Stand-in for the plugin SDK (not the real SDK): marks an atom and names its input class.
package com.tencent.bk.devops.atom.spi;

import com.tencent.bk.devops.atom.pojo.AtomBaseParam;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface AtomService {
    Class<? extends AtomBaseParam> paramClass();
}
