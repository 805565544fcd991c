/*
 * Models a three-level response: a return code and info, a list of defect type groups with totals,
 * and per-group sub-entries with rule code, level and total. Lombok generates accessors and
 * all-argument constructors for each class.
 */
package com.tencent.bk.devops.atom.task.pojo;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * 代码缺陷各种类型个数 vo
 */
@Data
@AllArgsConstructor
public class BugTypeResponse {

    private String retCode;

    private String retInfo;

    private List<Bugdata> data;

    @Data
    @AllArgsConstructor
    public static class Bugdata {

        private String typeName;

        private Integer total;

        private List<Sons> sons;

        @Data
        @AllArgsConstructor
        public static class Sons {

            private String typeName;

            private String typeName2;

            private String ruleCode;

            private Integer domainType;

            private Integer level;

            /**
             * The ids are kept as a single string, not a list.
             */
            private String bugIds;

            private Integer total;
        }
    }
}
