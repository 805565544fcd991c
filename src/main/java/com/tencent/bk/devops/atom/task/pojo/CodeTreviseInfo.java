/*
 * Holds task settings as Lombok data classes: ids, an increase flag, a Vcs block with repository
 * location and login, and a Java block with build options. Each class gets accessors, equals,
 * hashCode, toString and a constructor taking all fields in declaration order.
 */
package com.tencent.bk.devops.atom.task.pojo;

import lombok.AllArgsConstructor;
import lombok.Data;

import java.util.List;

@Data
@AllArgsConstructor
public class CodeTreviseInfo {
    private Integer id;
    private Integer type;
    private String name;
    private Boolean increase;
    private Vcs vcs;
    private Java java;

    @Data
    @AllArgsConstructor
    public static class Vcs {
        /**
         * Leaves branch null, unlike the generated six-argument constructor ordered codeType,
         * branch, url, username, password, catalogType.
         */
        public Vcs(Integer codeType,String  url,String username,String password,  Integer catalogType){
            this.codeType=codeType;
            this.url = url;
            this.username = username;
            this.password = password;
            this.catalogType = catalogType;
        }
        private Integer codeType; //代码库类型
        private String branch;  //指定分支
        private String url;     //git:路径，svn:仓库路径
        private String username;    //开启用户验证
        private String password;
        private Integer  catalogType; //SVN仓库结构 根节点类型
    }

    @Data
    @AllArgsConstructor
    public static class Java {
        private Boolean j2ee;    //是否为J2EE项目
        private Integer jdk;     //jdk版本
        private Integer buildTool; //构建工具
        private String gradleVersionl;
        private List<Integer> repos;
    }
}
