/*
 * Runs AtomRunner against routed mock platform endpoints. It checks that the atom searches the
 * repository by folder, reads the level of each matched artifact and promotes it. platform() wires
 * four routes: the pipeline model, a search answer listing the given names, a level answer with a
 * current level and one next level, and an upgrade answer chosen by the test. The tests then read
 * recorded requests by path prefix to check bodies, query strings and order.
 */
package com.tencent.bk.devops.atom.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSONObject;
import com.tencent.bk.devops.atom.common.Status;
import com.tencent.bk.devops.atom.pojo.AtomResult;

import java.util.List;

import okhttp3.mockwebserver.RecordedRequest;
import org.junit.jupiter.api.Test;

class AtomRunnerTest extends AtomTestSupport {

    /**
     * Level JSON template; %d and %s take the level's id and name, for example 2 and test for the
     * next level.
     */
    private static final String LEVEL = "{\"Color\":\"#fff\",\"Description\":\"\",\"Id\":%d,\"LevelType\":1,\"Name\":\"%s\",\"TeamId\":1}";

    /**
     * names is a comma list of repository paths that the search returns for every folder;
     * upgradeAnswer is returned for every promotion.
     */
    void platform(String names, String upgradeAnswer) {
        routes("/ms/process/api/service/pipelines/p-demo/model", json("{\"status\":0,\"data\":{\"name\":\"build\"}}"),
                "/ms/coding/api/service/coding-repo/search-by-path", searchAnswer(names),
                "/ms/coding/api/service/coding-repo/artifact-level", json("{\"status\":0,\"data\":{\"CurrentLevel\":"
                        + String.format(LEVEL, 1, "dev") + ",\"NextLevelLists\":[" + String.format(LEVEL, 2, "test") + "]}}"),
                "/ms/coding/api/service/coding-repo/artifact-upgrade", json(upgradeAnswer));
    }

    @Test
    void promotesEachMatchedArtifactAfterReadingItsLevel() throws Exception {
        // The search answers the same three names for every folder, so matching against the glob
        // decides which of them get promoted.
        platform("dist/app.apk,dist/notes.txt,lib/b.jar", "{\"status\":0,\"data\":true}");

        AtomResult result = run(AtomRunner.class, input("srcPaths", " /./dist/*.apk, lib/b.jar,"));

        assertEquals(Status.success, result.getStatus());
        List<RecordedRequest> searches = requests("/ms/coding/api/service/coding-repo/search-by-path");
        // repoType is not given, so the repository is custom; projectCode comes from the build's
        // projectName, demo.
        assertEquals(JSONObject.parseObject("{\"fullPath\":\"dist/\",\"projectCode\":\"demo\",\"repository\":[\"custom\"]}"),
                JSONObject.parseObject(searches.get(0).getBody().readUtf8()));
        assertEquals("lib/", JSONObject.parseObject(searches.get(1).getBody().readUtf8()).getString("fullPath"));
        // userId is the start user; fullPath is URL-encoded, so '/' becomes %2F.
        String query = "?userId=alice&projectCode=demo&repository=custom&fullPath=";
        List<RecordedRequest> levels = requests("/ms/coding/api/service/coding-repo/artifact-level");
        assertEquals("/ms/coding/api/service/coding-repo/artifact-level" + query + "dist%2Fapp.apk", levels.get(0).getPath());
        assertEquals("/ms/coding/api/service/coding-repo/artifact-level" + query + "lib%2Fb.jar", levels.get(1).getPath());
        List<RecordedRequest> upgrades = requests("/ms/coding/api/service/coding-repo/artifact-upgrade");
        assertEquals("POST", upgrades.get(0).getMethod());
        assertEquals("/ms/coding/api/service/coding-repo/artifact-upgrade" + query + "dist%2Fapp.apk", upgrades.get(0).getPath());
        assertEquals(2, upgrades.size());
    }

    @Test
    void thePipelineRepositoryAndARefusedUpgrade() throws Exception {
        // Status 1 from the upgrade must fail the step with the server's message appended.
        platform("pipeline/build/7/app.apk", "{\"status\":1,\"message\":\"already at the last level\"}");

        AtomResult result = run(AtomRunner.class, input("srcPaths", "*.apk", "repoType", "pipeline"));

        assertEquals(Status.failure, result.getStatus());
        assertEquals("制品晋级失败: already at the last level", result.getMessage());
        // For the pipeline repository the search folder is pipeline/<model name>/<build number>,
        // here build from the model answer and 7.
        assertEquals("pipeline/build/7", JSONObject.parseObject(requests("/ms/coding/api/service/coding-repo/search-by-path")
                .get(0).getBody().readUtf8()).getString("fullPath"));
        assertEquals("/ms/coding/api/service/coding-repo/artifact-level?userId=alice&projectCode=demo&repository=pipeline"
                + "&fullPath=pipeline%2Fbuild%2F7%2Fapp.apk", requests("/ms/coding/api/service/coding-repo/artifact-level").get(0).getPath());
    }

    @Test
    void blankPathsOrNoMatchPromoteNothing() throws Exception {
        platform("dist/app.apk", "{\"status\":0,\"data\":true}");

        // A blank srcPaths fails before any request; separators alone pass that check but match
        // nothing.
        assertEquals("源文件路径不能为空!", run(AtomRunner.class, input("srcPaths", " ")).getMessage());
        assertEquals("匹配不到制品", run(AtomRunner.class, input("srcPaths", " , ")).getMessage());
        // Neither of the two runs above reaches the server.
        assertEquals(0, server.getRequestCount());
        AtomResult noMatch = run(AtomRunner.class, input("srcPaths", "lib/*.jar"));
        assertEquals(Status.failure, noMatch.getStatus());
        assertEquals("匹配不到制品", noMatch.getMessage());
        // The prefix covers both artifact-level and artifact-upgrade, so no match means no level
        // is read and nothing is promoted.
        assertEquals(0, requests("/ms/coding/api/service/coding-repo/artifact-").size());
    }
}
