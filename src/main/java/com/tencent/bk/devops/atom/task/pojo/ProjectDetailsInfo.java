/*
 * Holds a project record as nested data objects: an Integer key plus a list of CodescfgBatchs
 * entries, each with two Integers and one CodeVO. Lombok generates accessors, equals, hashCode,
 * toString and an all-fields constructor for all three classes.
 */
package com.tencent.bk.devops.atom.task.pojo;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Only the all-arguments constructor exists, so callers pass every field by position in
 * declaration order, and reordering fields silently changes that signature.
 */
@Data
@AllArgsConstructor
public class ProjectDetailsInfo {
    private Integer pkPj;

    private List<CodescfgBatchs> codescfgBatchs;

    @Data
    @AllArgsConstructor
    public static class CodescfgBatchs {
        private Integer pkPjConfig;
        private Integer pkCode;
        private CodeVO codeVO;

        @Data
        @AllArgsConstructor
        public static class CodeVO {
            private Integer source;
            private String codeName;
            private String gitBranchName;
            /**
             * Lombok's getter for this boxed Boolean is getIncrement, not isIncrement, and it may
             * return null.
             */
            private Boolean increment;
            private String isJ2ee;
            private Integer jdkVersion;
            private List<Integer> mavenRepositories;
            private String savePath;
            private Integer codeProjectType;
            private String gradleVersion;
        }

    }
}
