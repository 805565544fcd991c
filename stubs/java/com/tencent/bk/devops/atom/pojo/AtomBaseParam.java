// Stand-in for the plugin SDK (not the real SDK): the build fields every atom input carries.
package com.tencent.bk.devops.atom.pojo;

import java.util.Map;

public class AtomBaseParam {

    private String projectName;
    private String pipelineId;
    private String pipelineName;
    private String pipelineBuildId;
    private String pipelineBuildNum;
    private String pipelineTaskId;
    private String pipelineStartUserId;
    private String pipelineStartUserName;
    private String bkWorkspace;
    private Map<String, String> bkSensitiveConfInfo;

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public String getPipelineId() {
        return pipelineId;
    }

    public void setPipelineId(String pipelineId) {
        this.pipelineId = pipelineId;
    }

    public String getPipelineName() {
        return pipelineName;
    }

    public void setPipelineName(String pipelineName) {
        this.pipelineName = pipelineName;
    }

    public String getPipelineBuildId() {
        return pipelineBuildId;
    }

    public void setPipelineBuildId(String pipelineBuildId) {
        this.pipelineBuildId = pipelineBuildId;
    }

    public String getPipelineBuildNum() {
        return pipelineBuildNum;
    }

    public void setPipelineBuildNum(String pipelineBuildNum) {
        this.pipelineBuildNum = pipelineBuildNum;
    }

    public String getPipelineTaskId() {
        return pipelineTaskId;
    }

    public void setPipelineTaskId(String pipelineTaskId) {
        this.pipelineTaskId = pipelineTaskId;
    }

    public String getPipelineStartUserId() {
        return pipelineStartUserId;
    }

    public void setPipelineStartUserId(String pipelineStartUserId) {
        this.pipelineStartUserId = pipelineStartUserId;
    }

    public String getPipelineStartUserName() {
        return pipelineStartUserName;
    }

    public void setPipelineStartUserName(String pipelineStartUserName) {
        this.pipelineStartUserName = pipelineStartUserName;
    }

    public String getBkWorkspace() {
        return bkWorkspace;
    }

    public void setBkWorkspace(String bkWorkspace) {
        this.bkWorkspace = bkWorkspace;
    }

    public Map<String, String> getBkSensitiveConfInfo() {
        return bkSensitiveConfInfo;
    }

    public void setBkSensitiveConfInfo(Map<String, String> bkSensitiveConfInfo) {
        this.bkSensitiveConfInfo = bkSensitiveConfInfo;
    }
}
