/*
 * Pairs pjName with codeName, with Lombok accessors and an all-args constructor.
 */
package com.tencent.bk.devops.atom.task.pojo;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class ProjectCodeName {
    private String pjName;
    private String codeName;
}
