// Stand-in for the plugin SDK (not the real SDK): the build's environment as the agent hands it on.
package com.tencent.bk.devops.atom.api;

public class SdkEnv {

    private static String projectId = "";
    private static String buildId = "";

    private SdkEnv() {
    }

    /**
     * Called by the agent before the atom runs: the project and build the step belongs to.
     */
    public static void init(String project, String build) {
        projectId = project == null ? "" : project;
        buildId = build == null ? "" : build;
    }

    public static String getProjectId() {
        return projectId;
    }

    public static String getBuildId() {
        return buildId;
    }

    public static String getGatewayHost() {
        String gateway = System.getenv("devops_gateway");
        return gateway == null ? "" : gateway.replaceAll("/+$", "");
    }

    public static String genUrl(String path) {
        return getGatewayHost() + "/" + path.replaceAll("^/+", "");
    }

    public static String getVmSeqId() {
        String vmSeqId = System.getenv("vm_seq_id");
        return vmSeqId == null ? "1" : vmSeqId;
    }
}
